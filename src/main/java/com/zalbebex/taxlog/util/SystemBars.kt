/*
 * Edge-to-edge helpers: the window draws behind the system bars, and views that must stay clear
 * of them take the bar insets as padding. Usable as extensions inside
 * with(SystemBars) or as plain calls.
 */
package com.zalbebex.taxlog.util

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

object SystemBars {

    fun Activity.enableEdgeToEdge() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    @JvmName("enableEdgeToEdgeFor")
    fun enableEdgeToEdge(activity: Activity) = activity.enableEdgeToEdge()

    /** asPadding is the only mode the screens use: the insets are added to the view's padding. */
    fun View.applySystemBarInsets(
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        asPadding: Boolean = true,
    ) {
        val l = paddingLeft; val t = paddingTop; val r = paddingRight; val b = paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                l + if (horizontal) bars.left else 0, t + if (top) bars.top else 0,
                r + if (horizontal) bars.right else 0, b + if (bottom) bars.bottom else 0,
            )
            insets
        }
    }

    @JvmName("applySystemBarInsetsTo")
    fun applySystemBarInsets(
        view: View,
        top: Boolean = false,
        bottom: Boolean = false,
        horizontal: Boolean = false,
        asPadding: Boolean = true,
    ) = view.applySystemBarInsets(top, bottom, horizontal, asPadding)
}
