/*
 * Money helpers shared by every calculator: HALF_UP rounding to fen and display formatting with
 * thousands grouping, always with US symbols so the output does not depend on the device locale.
 */
package com.zalbebex.taxlog.tax

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object Money {

    /** 千分位格式化：12345.6 → "12,345.60"；decimals = false 时 → "12,346"。非有限值原样输出（∞）。 */
    fun format(v: Double, decimals: Boolean = true): String {
        val df = DecimalFormat(if (decimals) "#,##0.00" else "#,##0", DecimalFormatSymbols(Locale.US))
        df.roundingMode = RoundingMode.HALF_UP
        // BigDecimal.valueOf keeps the shortest decimal form, so 3.325 rounds up to 3.33.
        return df.format(if (v.isFinite()) BigDecimal.valueOf(v) else v)
    }

    /** 四舍五入到分（HALF_UP）：2.675 → 2.68。 */
    fun round(v: Double): Double =
        if (v.isFinite()) BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toDouble() else v
}
