/*
 * Base of the secondary screens: edge-to-edge, the subclass's layout, the shared toolbar (back
 * arrow and title) kept below the status bar, then onContentReady for the subclass's content.
 */
package com.zalbebex.taxlog.ui.calc

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.util.SystemBars

abstract class BaseCalcActivity : AppCompatActivity() {

    abstract fun layoutRes(): Int

    /** null keeps the toolbar title empty (the subclass may set it itself). */
    open fun titleRes(): Int? = null

    abstract fun onContentReady(savedInstanceState: Bundle?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(layoutRes())
        findViewById<View>(R.id.toolbar)?.let {
            SystemBars.applySystemBarInsets(it, top = true, horizontal = true)
        }
        findViewById<View>(R.id.scroll_content)?.let {
            SystemBars.applySystemBarInsets(it, bottom = true, horizontal = true)
        }
        findViewById<View>(R.id.iv_back)?.setOnClickListener { finish() }
        titleRes()?.let { findViewById<TextView>(R.id.tv_title)?.setText(it) }
        onContentReady(savedInstanceState)
    }
}
