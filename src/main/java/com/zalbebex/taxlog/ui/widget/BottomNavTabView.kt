/*
 * Builds a bottom-navigation tab as a centred vertical stack of a square icon over a single-line
 * label, with the theme's selectable-item background when the theme defines one. Content arrives
 * through bind and highlighting through the standard selected flag. Both routes end in applyState,
 * which tints icon and text from the same colour resource so the two never disagree.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.zalbebex.taxlog.R

class BottomNavTabView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val iconView: ImageView
    private val textView: TextView

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true

        // Resolving with resolveRefs set to true yields a resource id. If the theme lacks the
        // attribute, the view simply keeps no background.
        val value = TypedValue()
        if (context.theme.resolveAttribute(
                android.R.attr.selectableItemBackground, value, true
            )
        ) {
            background = ContextCompat.getDrawable(context, value.resourceId)
        }

        val iconSize = resources.getDimensionPixelSize(R.dimen.tab_icon_size)
        val textGap = dp(2)
        val padV = dp(6)

        iconView = ImageView(context).apply {
            layoutParams = LayoutParams(iconSize, iconSize)
        }
        textView = TextView(context).apply {
            textSize = 11f
            includeFontPadding = false
            isSingleLine = true
        }

        setPadding(0, padV, 0, padV)
        addView(iconView)
        addView(textView, LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        ).apply { topMargin = textGap })
    }

    fun bind(@DrawableRes iconRes: Int, label: CharSequence) {
        iconView.setImageResource(iconRes)
        textView.text = label
        // Recolours at once, so a freshly bound tab matches its current selected state without
        // waiting for a setSelected call.
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        // Super runs first, so isSelected already holds the new value when applyState reads it.
        super.setSelected(selected)
        applyState()
    }

    private fun applyState() {
        val color = ContextCompat.getColor(
            context,
            if (isSelected) R.color.tab_selected else R.color.tab_unselected
        )
        iconView.setColorFilter(color)
        textView.setTextColor(color)
    }

    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()
}
