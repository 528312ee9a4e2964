/*
 * Renders a tappable row with a dot indicator and an overlaid check mark, followed by a label that
 * fills the remaining width. The row's own selected flag is the single record of the checked
 * state. setCheckedSilently pushes that flag onto the dot, the check mark and the label dimming. A
 * tap goes through toggle, which updates the visuals first and only then notifies
 * onCheckedChanged.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R

/**
 * 勾选行：圆点 + 勾号 + 文字标签。
 */
class CheckableRowView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val dotFrame: FrameLayout
    private val dotView: ImageView
    private val checkView: ImageView
    private val labelView: TextView

    /**
     * Called only from taps, with the new state. Programmatic changes through setCheckedSilently
     * never call it.
     */
    var onCheckedChanged: ((Boolean) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true

        dotFrame = FrameLayout(context).apply { isClickable = false }
        dotView = ImageView(context).apply {
            setBackgroundResource(R.drawable.bg_check_dot)
            contentDescription = null
        }
        checkView = ImageView(context).apply {
            setImageResource(R.drawable.ic_check_mark)
            contentDescription = null
            visibility = GONE
        }
        dotFrame.addView(dotView, LayoutParams(
            resources.getDimensionPixelSize(R.dimen.check_dot_size),
            resources.getDimensionPixelSize(R.dimen.check_dot_size),
        ))
        dotFrame.addView(checkView, FrameLayout.LayoutParams(dp(12), dp(12), Gravity.CENTER))

        labelView = TextView(context).apply { setTextAppearance(R.style.TextAppearance_TaxCalc_Body) }

        addView(dotFrame)
        addView(labelView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = dp(10)
        })

        // The row installs its own click listener, so a caller that replaces it with
        // setOnClickListener stops the toggling.
        setOnClickListener { toggle() }
    }

    fun setLabel(text: CharSequence) {
        labelView.text = text
    }

    fun setCheckedSilently(checked: Boolean) {
        isSelected = checked
        dotView.isSelected = checked
        checkView.visibility = if (checked) VISIBLE else GONE
        // Unchecked labels are dimmed to 60% opacity rather than hidden.
        labelView.alpha = if (checked) 1f else 0.6f
    }

    fun isCheckedNow(): Boolean = isSelected

    private fun toggle() {
        setCheckedSilently(!isSelected)
        onCheckedChanged?.invoke(isSelected)
    }

    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()
}
