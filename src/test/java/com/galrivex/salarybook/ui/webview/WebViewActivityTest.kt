package com.galrivex.salarybook.ui.webview

import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.galrivex.salarybook.AppFlow
import com.galrivex.salarybook.R
import com.galrivex.salarybook.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The consent dialog's links open the page screen. */
@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    @Test
    fun consentLinksOpenTheirPages() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        listOf(
            Triple(R.id.tv_privacy_policy, "/privacy", R.string.privacy_policy_title),
            Triple(R.id.tv_user_agreement, "/user", R.string.user_agreement_title),
        ).forEach { (link, path, title) ->
            dialog.findViewById<View>(link)!!.performClick()
            val web = AppFlow.follow<WebViewActivity>(splash)
            val url = shadowOf(web.findViewById<WebView>(R.id.web_view)).lastLoadedUrl
            assertTrue(url, url.startsWith("https://") && url.endsWith(path))
            assertEquals(web.getString(title), web.findViewById<TextView>(R.id.tv_title).text.toString())
        }
        assertTrue(dialog.isShowing)
    }

    @Test
    fun progressBackArrowAndBlankUrl() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<View>(R.id.tv_privacy_policy)!!.performClick()
        val web = AppFlow.follow<WebViewActivity>(splash)
        val page = web.findViewById<WebView>(R.id.web_view)
        val progress = web.findViewById<ProgressBar>(R.id.progress_bar)
        shadowOf(page).webChromeClient.onProgressChanged(page, 40)
        assertEquals(40, progress.progress)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(page).webChromeClient.onProgressChanged(page, 100)
        assertEquals(View.GONE, progress.visibility)

        // Back goes back in the page while it has history.
        shadowOf(page).setCanGoBack(true)
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(page).goBackInvocations)
        assertFalse(web.isFinishing)

        // The toolbar's arrow closes the page.
        val toolbar = web.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(web.isFinishing)

        WebViewActivity.start(web, " ", "x")
        assertTrue(AppFlow.follow<WebViewActivity>(web).isFinishing)
    }
}
