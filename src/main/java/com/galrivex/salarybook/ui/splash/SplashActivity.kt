/*
 * Shows the splash screen and allows entry to MainActivity only after privacy consent. If consent
 * was already given, a 3-second countdown starts at once; otherwise the privacy dialog must be
 * accepted first, and declining closes the task. Tapping the skip label or reaching the end of the
 * countdown both go through tryNavigateToMain. The hasAgreed and hasNavigated flags guard that
 * method, so MainActivity is launched at most once.
 */
package com.galrivex.salarybook.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.main.MainActivity
import com.galrivex.salarybook.ui.privacy.PrivacyGuideDialog
import com.galrivex.salarybook.util.PrivacyPrefs
import com.galrivex.salarybook.util.SystemBars

class SplashActivity : AppCompatActivity() {

    private lateinit var tvSkip: TextView
    private var hasAgreed = false
    private var hasNavigated = false

    /**
     * Runs for 3000 ms in 1000 ms steps, and its first tick fires right after start.
     */
    private val countDownTimer = object : CountDownTimer(3000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Rounds the remaining time up to whole seconds, e.g. 2990 ms gives 2 + 1 = 3 and 1990
            // ms gives 2.
            val seconds = (millisUntilFinished / 1000 + 1).toInt()
            tvSkip.text = getString(R.string.splash_skip_with_seconds, seconds)
            tvSkip.visibility = View.VISIBLE
        }

        override fun onFinish() {
            tvSkip.text = getString(R.string.splash_skip)
            tvSkip.visibility = View.VISIBLE
            tryNavigateToMain()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_splash)

        tvSkip = findViewById(R.id.tv_skip)
        SystemBars.applySystemBarInsets(tvSkip, true, false, true)
        tvSkip.setOnClickListener {
            countDownTimer.cancel()
            tryNavigateToMain()
        }

        // Stays hidden until the first tick, so it can't be tapped before the timer runs, and the
        // timer only starts after agreement.
        tvSkip.visibility = View.GONE

        if (PrivacyPrefs.isAgreed()) {
            hasAgreed = true
            countDownTimer.start()
        } else {
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog() {
        PrivacyGuideDialog.show(
            this,
            {
                PrivacyPrefs.markAgreed()
                hasAgreed = true
                countDownTimer.start()
            },
            {
                // Declining closes this activity and all activities below it in the task.
                finishAffinity()
            },
        )
    }

    private fun tryNavigateToMain() {
        // Blocks a second launch when a skip tap and onFinish both arrive, and any call made
        // before agreement.
        if (hasNavigated || !hasAgreed) return
        hasNavigated = true
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Stops pending ticks and onFinish from running, and so from starting MainActivity, after
        // this activity is gone.
        countDownTimer.cancel()
        super.onDestroy()
    }
}
