package com.galrivex.salarybook

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.galrivex.salarybook.ui.main.MainActivity
import com.galrivex.salarybook.ui.splash.SplashActivity
import com.galrivex.salarybook.util.PrivacyPrefs
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Test support: runs the app from its launcher activity, as a person would, and follows what it starts. */
object AppFlow {

    /** Launcher → (consent given before) → splash countdown → main screen. */
    fun startMain(): MainActivity {
        PrivacyPrefs.markAgreed()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        return follow(splash)
    }

    /** Taps a bottom tab and returns the fragment it shows. */
    fun MainActivity.openTab(tabId: Int): Fragment {
        findViewById<View>(tabId).performClick()
        idle()
        return supportFragmentManager.fragments.single { it.isVisible }
    }

    /** Builds and resumes the activity that [from] started last, through its own intent. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> follow(from: Activity): T {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "nothing was started" }
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
