/*
 * Shows one web page, given by Intent extras, under a toolbar with a progress bar that tracks
 * loading. start builds the Intent. onCreate reads the title and URL, closes at once on a blank
 * URL, and otherwise sets up the WebView and loads the page. The back key steps through page
 * history before leaving, and onDestroy tears the WebView down.
 */
package com.galrivex.salarybook.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.galrivex.salarybook.R
import com.galrivex.salarybook.util.SystemBars

class WebViewActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the blank-URL check, so onDestroy still has a view to tear down
     * when the activity finishes early.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this, false, false)
        setContentView(R.layout.activity_webview)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        progressBar = findViewById(R.id.progress_bar)
        webView = findViewById(R.id.web_view)

        SystemBars.applySystemBarInsets(toolbar, top = true, asPadding = true)
        SystemBars.applySystemBarInsets(webView, bottom = true, asPadding = true)

        toolbar.setNavigationOnClickListener { finish() }

        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()

        // ifEmpty only replaces an empty title, so a title of spaces is shown as it is; a URL of
        // spaces, though, ends the screen below.
        tvTitle.text = title.ifEmpty { getString(R.string.webview_default_title) }

        // finish plus return skips setupWebView and loadUrl, so nothing is ever loaded for a blank
        // URL.
        if (url.isBlank()) {
            finish()
            return
        }

        setupWebView()
        webView.loadUrl(url)
    }

    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            allowFileAccess = false
        }

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // newProgress runs from 0 to 100; for example, 40 shows the bar and 100 removes it
                // from the layout.
                progressBar.progress = newProgress
                progressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
    }

    /** 按返回键优先在页面内回退，避免直接关闭 */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When there is page history, back goes one page back and consumes the key; without
        // history, the default handling closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        webView.stopLoading()
        webView.settings.javaScriptEnabled = false
        // Stops loading and blanks the page, then detaches the WebView from its parent before
        // destroy, because a WebView must not be destroyed while it is still attached; super runs
        // last.
        webView.loadUrl("about:blank")
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_URL = "extra_url"

        /**
         * title defaults to empty, which onCreate replaces with the default title string.
         */
        fun start(context: Context, url: String, title: String = "") {
            context.startActivity(Intent(context, WebViewActivity::class.java).apply {
                putExtra(EXTRA_URL, url)
                putExtra(EXTRA_TITLE, title)
            })
        }
    }
}
