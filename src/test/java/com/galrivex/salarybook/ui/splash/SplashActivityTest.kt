package com.galrivex.salarybook.ui.splash

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.main.MainActivity
import com.galrivex.salarybook.util.PrivacyPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Launch: privacy consent on first run, countdown, skip, refusal. */
@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val looper = shadowOf(Looper.getMainLooper())

    /** Also the README's launch command: prints what the main screen shows. */
    @Test
    fun firstRunConsentThenCountdownOpensMain() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        val agree = dialog.findViewById<View>(R.id.btn_agree)!!
        assertFalse(agree.isEnabled)
        dialog.findViewById<CheckBox>(R.id.cb_agree)!!.performClick()
        agree.performClick()
        assertFalse(dialog.isShowing)
        assertTrue(PrivacyPrefs.isAgreed())

        val skip = splash.findViewById<TextView>(R.id.tv_skip)
        looper.idle()
        val shown = mutableListOf(skip.text.toString())
        repeat(2) { looper.idleFor(Duration.ofSeconds(1)); shown += skip.text.toString() }
        assertEquals((3 downTo 1).map { splash.getString(R.string.splash_skip_with_seconds, it) }, shown)
        assertNull(shadowOf(splash).peekNextStartedActivity())
        looper.idleFor(Duration.ofSeconds(1))
        val main = AppFlow.follow<MainActivity>(splash)
        assertTrue(splash.isFinishing)
        looper.idleFor(Duration.ofMillis(300))  // the quick-calc figures fade in
        println("main screen: " + visibleTexts(main.window.decorView).joinToString(" | "))

        // Next launch: consent is stored, no second dialog.
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun skipGoesAtOnceAndOnlyOnce() {
        PrivacyPrefs.markAgreed()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        looper.idle()
        splash.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)
        assertTrue(splash.isFinishing)
        looper.idleFor(Duration.ofSeconds(4))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun disagreeFinishesTheTask() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.btn_disagree)!!.performClick()
        looper.idleFor(Duration.ofSeconds(4))
        assertTrue(splash.isFinishing)
        assertFalse(PrivacyPrefs.isAgreed())
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    private fun visibleTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { visibleTexts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        else -> emptyList()
    }
}
