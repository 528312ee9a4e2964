/*
 * Tests WebViewActivity by starting it through its own start() helper. open() wraps the
 * application in a ContextWrapper whose startActivity only records the intent. It then builds the
 * activity from that intent, so the extras start() writes are what the screen reads.
 */
package com.zalbebex.taxlog.ui.webview

import android.content.ContextWrapper
import android.content.Intent
import android.webkit.WebView
import android.widget.TextView
import com.zalbebex.taxlog.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /** Starts the page the way callers do, through [WebViewActivity.start]. */
    private fun open(url: String, title: String): WebViewActivity {
        var started: Intent? = null
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun startActivity(intent: Intent) { started = intent }
        }
        WebViewActivity.start(context, url, title)
        return Robolectric.buildActivity(WebViewActivity::class.java, started).setup().get()
    }

    @Test
    fun showsTheTitleAndLoadsTheUrl() {
        val page = open("https://partner.example/agreement/user", "用户协议")
        assertEquals("用户协议", page.findViewById<TextView>(R.id.tv_title).text.toString())
        // The shadow WebView reports the URL most recently passed to loadUrl.
        assertEquals("https://partner.example/agreement/user",
            shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun emptyTitleFallsBackToTheDefault() {
        // An empty title must fall back to the default 网页 label.
        val page = open("https://partner.example/", "")
        assertEquals("网页", page.findViewById<TextView>(R.id.tv_title).text.toString())
    }
}
