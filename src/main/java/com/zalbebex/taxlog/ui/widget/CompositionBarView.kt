/*
 * Shows a 10dp-tall horizontal bar split into coloured slices sized by amount, with a legend row
 * underneath. For each segment the legend lists a swatch, the label and the amount. setSegments
 * rebuilds both containers from scratch on every call, so it can be called again with fresh data.
 * Segments without a positive amount are dropped from both the bar and the legend.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.Money

/**
 * 构成条：扁平彩色横条 + 分量图例。
 */
class CompositionBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    /**
     * One share of the whole. amount sets the slice width, and colorRes colours both the bar slice
     * and the legend swatch.
     */
    data class Segment(val label: CharSequence, val amount: Double, @ColorRes val colorRes: Int)

    private val barContainer = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val legendContainer = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(8), 0, 0)
    }

    init {
        orientation = VERTICAL
        addView(barContainer, LayoutParams(LayoutParams.MATCH_PARENT, dp(10)))
        addView(legendContainer)
    }

    fun setSegments(segments: List<Segment>) {
        barContainer.removeAllViews()
        legendContainer.removeAllViews()
        val visible = segments.filter { it.amount > 0 }
        // With nothing positive to show, the bar stays empty at its fixed height and the legend
        // shows a single caption instead.
        if (visible.isEmpty()) {
            legendContainer.addView(TextView(context).apply {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                text = context.getString(R.string.cmp_bar_empty)
            })
            return
        }
        // Each slice's weight is its fraction of the total, so amounts 300 and 100 give weights
        // 0.75 and 0.25 in zero-width slots. The 1.0 floor matters only for totals under 1.
        // Because LinearLayout divides space by the sum of the weights, the proportions still
        // hold.
        val total = visible.sumOf { it.amount }.coerceAtLeast(1.0)
        for (seg in visible) {
            // 条段
            val bar = View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, seg.colorRes))
            }
            barContainer.addView(bar, LayoutParams(
                0, LayoutParams.MATCH_PARENT, (seg.amount / total).toFloat()
            ))
            // 图例
            legendContainer.addView(View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, seg.colorRes))
            }, LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(4) })
            legendContainer.addView(TextView(context).apply {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                text = seg.label
            })
            legendContainer.addView(TextView(context).apply {
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                text = "¥" + Money.format(seg.amount)
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                marginStart = dp(4)
            })
        }
    }

    private fun dp(v: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
    ).toInt()
}
