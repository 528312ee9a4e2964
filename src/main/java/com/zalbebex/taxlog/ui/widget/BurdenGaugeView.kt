/*
 * Draws a half-circle gauge on a three-colour arc, with a status label and a whole percentage
 * above the pivot. The needle sweeps from the left end (ratio 0) over the top to the right end
 * (ratio 1). setRatio clamps its input and invalidates. onDraw recomputes all geometry from the
 * current size on every pass.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zalbebex.taxlog.R
import kotlin.math.cos
import kotlin.math.sin

/**
 * 个税负担半圆仪表盘：0~180°，配色 成功 <35% / 警戒 35~55% / 高压 >55%。
 */
class BurdenGaugeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private var ratio = 0f
    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    private val needlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val rect = RectF()

    fun setRatio(value: Float) {
        // Out-of-range input such as 1.3 or -0.2 is clamped, so the needle never leaves the arc.
        ratio = value.coerceIn(0f, 1f)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val density = resources.displayMetrics.density
        val height = (118 * density).toInt()
        setMeasuredDimension(
            resolveSize(widthMeasureSpec, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val stroke = 12f * density
        val paddingTop = 26f * density
        val paddingBottom = 16f * density
        // The pivot sits near the bottom edge and the radius reaches towards the top, but it never
        // drops below 36dp even in a short view.
        val radius = (height - paddingTop).coerceAtLeast(36f * density)
        val cx = width / 2f
        val cy = height - paddingBottom
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius)

        // 三色环弧，总跨 180°，留缝
        arcPaint.strokeWidth = stroke
        arcPaint.color = ContextCompat.getColor(context, R.color.success)
        // Canvas angles run clockwise from three o'clock, so 180° is the left end. Each zone's
        // sweep is its share of 180°: 35% is about 63°, drawn as 62° to leave a 2° gap.
        canvas.drawArc(rect, 180f, 62f, false, arcPaint)   // 0~35%  → 180~242
        arcPaint.color = ContextCompat.getColor(context, R.color.warning)
        canvas.drawArc(rect, 244f, 36f, false, arcPaint) // 35~55% → 244~280
        arcPaint.color = ContextCompat.getColor(context, R.color.error)
        canvas.drawArc(rect, 282f, 78f, false, arcPaint) // 55~100% → 282~360

        // 指针
        val angle = Math.toRadians(180.0 + ratio * 180.0)
        needlePaint.strokeWidth = 3f * density
        needlePaint.color = ContextCompat.getColor(context, R.color.text_primary)
        val needleLen = radius - 14f * density
        val nx = cx + (needleLen * cos(angle)).toFloat()
        val ny = cy + (needleLen * sin(angle)).toFloat()
        canvas.drawLine(cx, cy, nx, ny, needlePaint)
        canvas.drawCircle(cx, cy, 5f * density, needlePaint)

        // 中心状态文字
        val pct = (ratio * 100).toInt()
        val status = when {
            pct < 35 -> "安全 $pct%"
            pct <= 55 -> "警戒 $pct%"
            else -> "高压 $pct%"
        }
        textPaint.color = ContextCompat.getColor(context, R.color.text_primary)
        textPaint.textSize = 13f * resources.displayMetrics.scaledDensity
        textPaint.isFakeBoldText = true
        canvas.drawText(status, cx, cy - 22f * density, textPaint)
    }
}
