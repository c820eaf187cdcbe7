/*
 * Signs in through LoginActivity against a local AuthStubServer. NetworkManager is pointed at that
 * server before each test and reset after it. Requests run off the main thread, so waitUntil
 * drains the main looper again and again until the expected UI change appears. The tests cover a
 * full send-code-and-login round, after which the token is used for an auth/me call. They also
 * cover a wrong code showing the server's message, and a login refused while consent is unchecked.
 */
package com.galrivex.salarybook.ui.login

import AuthStubServer
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.galrivex.salarybook.R
import com.galrivex.salarybook.net.api.AuthApiService
import com.galrivex.salarybook.net.http.NetworkManager
import com.galrivex.salarybook.util.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Sign-in against the stand-in server (stubs/auth-server) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private lateinit var server: AuthStubServer
    private lateinit var activity: LoginActivity

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, and baseUrl reports the one that was chosen.
        server = AuthStubServer.start(0)
        // App.onCreate already ran init with the app's own base URL: start over with the stand-in's.
        NetworkManager.resetForTest()
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.baseUrl(), enableLog = false)
        // Stored login data is cleared so each test starts signed out.
        UserPrefs.clear()
        // The activity is built only after NetworkManager points at the server.
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        server.close()
        // The reset runs again so later tests do not keep this server's base URL.
        NetworkManager.resetForTest()
    }

    @Test
    fun sendCodeAndLogIn() {
        val code = sendCode()
        text(R.id.et_code).setText(code)
        activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        click(R.id.btn_login)
        // The activity finishing is the signal that the login round has completed.
        waitUntil { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("extra_login_success", false))
        assertEquals(activity.getString(R.string.login_success_toast), ShadowToast.getTextOfLatestToast())
        assertTrue(UserPrefs.isLoggedIn())
        assertEquals(PHONE, UserPrefs.getUserPhone())
        // The nickname ends with the last four digits of PHONE.
        assertEquals("用户5678", UserPrefs.getNickname())
        // Later calls carry the stored token, so auth/me answers for this user.
        val me = runBlocking { NetworkManager.createService<AuthApiService>().me() }
        assertEquals(0, me.code)
        assertEquals(PHONE, me.data?.phone)
    }

    @Test
    fun wrongCodeShowsServerMessage() {
        // This takes the next code, wrapping 999999 to 000000 and padding it to six digits, so it
        // always differs from the real code.
        val wrong = "%06d".format((sendCode().toInt() + 1) % 1_000_000)
        text(R.id.et_code).setText(wrong)
        activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        click(R.id.btn_login)
        val error = activity.findViewById<TextView>(R.id.tv_error)
        waitUntil { error.visibility == View.VISIBLE }

        // The error view shows the message text that the server returned.
        assertEquals("验证码错误或已过期", error.text.toString())
        assertFalse(activity.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    @Test
    fun loginWithoutConsentIsRefused() {
        text(R.id.et_phone).setText(PHONE)
        text(R.id.et_code).setText("123456")
        click(R.id.btn_login)
        // A single idle is enough here because no server answer is awaited.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(activity.getString(R.string.login_privacy_required),
            activity.findViewById<TextView>(R.id.tv_error).text.toString())
        assertFalse(activity.isFinishing)
        assertFalse(UserPrefs.isLoggedIn())
    }

    /** Asks for a code for [PHONE]; returns the one the stand-in made. */
    private fun sendCode(): String {
        text(R.id.et_phone).setText(PHONE)
        click(R.id.btn_send_code)
        waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.login_code_sent) }
        // The send button stays disabled after a code has been sent.
        assertFalse(activity.findViewById<View>(R.id.btn_send_code).isEnabled)
        // The code is read from the server, not from anything the screen shows.
        return server.pendingCode(PHONE)
    }

    private fun text(id: Int) = activity.findViewById<EditText>(id)

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    /** The call runs on an OkHttp thread; its result comes back through the paused main looper. */
    private fun waitUntil(condition: () -> Boolean) {
        // 200 tries at 25 ms each make up the 5 s limit named in the error.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is checked after each drain and before any sleep, so an answer that
            // has already arrived returns at once.
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("no answer from the stand-in within 5 s")
    }

    private companion object {
        const val PHONE = "13812345678"
    }
}
