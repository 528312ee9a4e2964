/*
 * Shows one web page inside the app: the toolbar carries the title passed by the caller (or a
 * default one when it is empty), and the WebView loads the passed URL, keeping link taps inside
 * itself. The thin progress line follows the load and hides when the page is done.
 */
package com.zalbebex.taxlog.ui.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.util.SystemBars

/**
 * 内置网页页（隐私政策、用户协议等）。
 */
class WebViewActivity : BaseCalcActivity() {

    companion object {
        const val EXTRA_URL = "extra_url"
        const val EXTRA_TITLE = "extra_title"

        /** Opens [url] with [title] in the toolbar; an empty title shows the default one. */
        fun start(context: Context, url: String, title: String) {
            context.startActivity(
                Intent(context, WebViewActivity::class.java)
                    .putExtra(EXTRA_URL, url)
                    .putExtra(EXTRA_TITLE, title)
            )
        }
    }

    override fun layoutRes(): Int = R.layout.activity_webview

    override fun onContentReady(savedInstanceState: Bundle?) {
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        if (title.isEmpty()) tvTitle.setText(R.string.webview_default_title) else tvTitle.text = title

        val progress = findViewById<ProgressBar>(R.id.progress_bar)
        val webView = findViewById<WebView>(R.id.web_view)
        // The page has no scroll_content, so the WebView itself stays clear of the navigation bar.
        SystemBars.applySystemBarInsets(webView, bottom = true, horizontal = true)
        // Links open inside this WebView instead of handing off to a browser.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                progress.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
            }
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }
}
