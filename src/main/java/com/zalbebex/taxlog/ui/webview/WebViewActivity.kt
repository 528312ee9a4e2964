package com.zalbebex.taxlog.ui.webview

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

// STUB: the info-pages helper replaces this file.
class WebViewActivity : AppCompatActivity() {
    companion object {
        fun start(context: Context, url: String, title: String) {
            context.startActivity(Intent(context, WebViewActivity::class.java))
        }
    }
}
