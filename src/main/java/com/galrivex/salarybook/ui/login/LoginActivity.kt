package com.galrivex.salarybook.ui.login

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.galrivex.salarybook.R
import com.galrivex.salarybook.config.AppConfig
import com.galrivex.salarybook.net.api.AuthApiService
import com.galrivex.salarybook.net.api.LoginReq
import com.galrivex.salarybook.net.api.SendCodeReq
import com.galrivex.salarybook.net.base.BaseRepository
import com.galrivex.salarybook.net.base.NetworkResult
import com.galrivex.salarybook.net.http.NetworkManager
import com.galrivex.salarybook.util.SystemBars
import com.galrivex.salarybook.util.UserPrefs
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 手机号 + 验证码登录。成功后保存令牌与用户信息，以 RESULT_OK 和 [EXTRA_LOGIN_SUCCESS] = true 返回。
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: TextInputEditText
    private lateinit var tilPhone: TextInputLayout
    private lateinit var etCode: TextInputEditText
    private lateinit var tilCode: TextInputLayout
    private lateinit var btnSendCode: Button
    private lateinit var btnLogin: Button
    private lateinit var cbPrivacy: CheckBox
    private lateinit var tvError: TextView

    /** Cancelled in onDestroy, so no reply touches a destroyed screen. */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val repository by lazy { AuthRepository() }
    private var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)

        etPhone = findViewById(R.id.et_phone)
        tilPhone = findViewById(R.id.til_phone)
        etCode = findViewById(R.id.et_code)
        tilCode = findViewById(R.id.til_code)
        btnSendCode = findViewById(R.id.btn_send_code)
        btnLogin = findViewById(R.id.btn_login)
        cbPrivacy = findViewById(R.id.cb_privacy)
        tvError = findViewById(R.id.tv_error)

        val ivBack = findViewById<ImageView>(R.id.iv_back)
        SystemBars.applySystemBarInsets(ivBack, top = true, asPadding = false)
        ivBack.setOnClickListener { finish() }
        btnSendCode.setOnClickListener { sendCode() }
        btnLogin.setOnClickListener { login() }
    }

    private fun sendCode() {
        val phone = validPhoneOrNull() ?: return
        btnSendCode.isEnabled = false
        scope.launch {
            when (val result = repository.sendCode(phone)) {
                is NetworkResult.Success -> {
                    Toast.makeText(this@LoginActivity, R.string.login_code_sent, Toast.LENGTH_SHORT).show()
                    startCountDown()
                }
                is NetworkResult.Failure -> {
                    showError(result.message)
                    btnSendCode.isEnabled = true
                }
            }
        }
    }

    private fun login() {
        if (!cbPrivacy.isChecked) {
            showError(getString(R.string.login_privacy_required))
            return
        }
        val phone = validPhoneOrNull() ?: return
        val code = etCode.text?.toString().orEmpty().trim()
        if (code.isEmpty()) {
            tilCode.error = getString(R.string.login_code_hint)
            return
        }
        tilCode.error = null
        btnLogin.isEnabled = false
        scope.launch {
            when (val result = repository.login(phone, code)) {
                is NetworkResult.Success -> {
                    val data = result.data
                    UserPrefs.saveLogin(data.accessToken.orEmpty(), data.user?.phone ?: phone, data.user?.nickname)
                    Toast.makeText(this@LoginActivity, R.string.login_success_toast, Toast.LENGTH_SHORT).show()
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
                    finish()
                }
                is NetworkResult.Failure -> {
                    showError(result.message)
                    btnLogin.isEnabled = true
                }
            }
        }
    }

    /** 手机号合法时返回它，否则在输入框下提示并返回 null。 */
    private fun validPhoneOrNull(): String? {
        showError(null)
        val phone = etPhone.text?.toString().orEmpty().trim()
        val valid = PHONE_REGEX.matches(phone)
        tilPhone.error = if (valid) null else getString(R.string.login_phone_hint)
        return if (valid) phone else null
    }

    private fun showError(message: String?) {
        tvError.text = message
        tvError.visibility = if (message.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /** 重发按钮倒计时，结束后恢复可点。 */
    private fun startCountDown() {
        countDownTimer = object : CountDownTimer(COUNTDOWN_MILLIS, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                btnSendCode.text = getString(R.string.login_countdown, (millisUntilFinished / 1000 + 1).toInt())
            }

            override fun onFinish() {
                btnSendCode.setText(R.string.login_send_code)
                btnSendCode.isEnabled = true
            }
        }.start()
    }

    override fun onDestroy() {
        countDownTimer?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /** 登录接口，经 [BaseRepository.safeApiCall] 在 IO 线程调用并解包。 */
    private class AuthRepository : BaseRepository() {
        private val api = NetworkManager.createService<AuthApiService>()

        suspend fun sendCode(phone: String) =
            safeApiCall { api.sendCode(SendCodeReq(phone, AppConfig.PACKAGE_NAME)) }

        suspend fun login(phone: String, code: String) =
            safeApiCall { api.login(LoginReq(phone, code, AppConfig.APP_NAME, AppConfig.PACKAGE_NAME)) }
    }

    companion object {
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
        private const val COUNTDOWN_MILLIS = 60_000L
        private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")
    }
}
