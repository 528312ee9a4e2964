/*
 * A row of equal segments on a rounded track; the selected one sits on the thumb background.
 * A tap on another segment selects it and reports its index.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalbebex.taxlog.R

class SegmentedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private var selected = 0

    init {
        orientation = HORIZONTAL
        setBackgroundResource(R.drawable.bg_segment_track)
        val pad = resources.getDimensionPixelSize(R.dimen.slider_track_height) / 2
        setPadding(pad, pad, pad, pad)
    }

    fun setItems(items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
        removeAllViews()
        selected = selectedIndex
        items.forEachIndexed { i, label ->
            addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                textSize = 14f
                setOnClickListener {
                    if (selected != i) {
                        selected = i
                        applyState()
                        onSelect(i)
                    }
                }
            }, LayoutParams(0, resources.getDimensionPixelSize(R.dimen.segment_height), 1f))
        }
        applyState()
    }

    private fun applyState() {
        for (i in 0 until childCount) {
            val tv = getChildAt(i) as TextView
            val on = i == selected
            tv.isSelected = on
            if (on) tv.setBackgroundResource(R.drawable.bg_segment_thumb) else tv.background = null
            tv.setTextColor(ContextCompat.getColor(context,
                if (on) R.color.segment_selected_text else R.color.segment_unselected_text))
        }
    }
}
