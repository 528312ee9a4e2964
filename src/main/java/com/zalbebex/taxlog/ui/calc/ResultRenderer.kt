/*
 * Draws result rows into a container, replacing what it held: label on the left at its own width
 * and value on the right, wrapping in the width left, styled by RowStyle; a CAPTION row is one
 * small line of text.
 */
package com.zalbebex.taxlog.ui.calc

import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle

/**
 * ResultRenderer holds no state. Everything it draws comes from the rows passed in, so calling it
 * again with the same rows produces the same views.
 */
object ResultRenderer {

    fun render(container: LinearLayout, rows: List<ResultRow>) {
        // The container is cleared first, so repeated calls replace the old rows instead of adding
        // to them.
        container.removeAllViews()
        val context = container.context
        // The padding is half the dimension and uses integer division. For example, 16 px gives 8,
        // and 15 gives 7.
        val pad = context.resources.getDimensionPixelSize(R.dimen.result_padding) / 2
        for (row in rows) {
            if (row.style == RowStyle.CAPTION) {
                container.addView(TextView(context).apply {
                    // A caption whose label equals its value shows that text once. Otherwise it
                    // shows "label：value" joined by a full-width colon.
                    text = if (row.label == row.value) row.value else "${row.label}：${row.value}"
                    setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                    setPadding(0, pad, 0, pad)
                })
                // continue skips the two-column layout built below, which is used for every other
                // style.
                continue
            }
            val line = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(pad, pad, pad, pad)
                if (row.style == RowStyle.HIGHLIGHT) setBackgroundResource(R.drawable.bg_result_bar)
            }
            // The label is added without layout params, so it takes the horizontal LinearLayout's
            // default wrap_content width.
            line.addView(TextView(context).apply {
                text = row.label
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            })
            // The value view has width 0 and weight 1, so it fills whatever width the label leaves
            // and wraps inside it.
            line.addView(TextView(context).apply {
                text = row.value
                gravity = Gravity.END
                setTextAppearance(
                    if (row.style == RowStyle.HIGHLIGHT) R.style.TextAppearance_TaxCalc_Amount
                    else R.style.TextAppearance_TaxCalc_Body
                )
                // setTextColor comes after setTextAppearance, so it overrides the appearance's
                // colour. Only POSITIVE and NEGATIVE are recoloured; HIGHLIGHT and the remaining
                // styles keep their appearance's colour.
                when (row.style) {
                    RowStyle.POSITIVE -> setTextColor(ContextCompat.getColor(context, R.color.result_positive))
                    RowStyle.NEGATIVE -> setTextColor(ContextCompat.getColor(context, R.color.error))
                    else -> Unit
                }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            container.addView(line)
        }
    }
}
