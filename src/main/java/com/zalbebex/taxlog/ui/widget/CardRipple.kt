package com.zalbebex.taxlog.ui.widget

import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/** 给卡片/行加上主题的点按水波纹前景，并设为可点击。 */
fun View.enableCardRipple() {
    val value = TypedValue()
    if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)) {
        foreground = ContextCompat.getDrawable(context, value.resourceId)
    }
    isClickable = true
    isFocusable = true
}
