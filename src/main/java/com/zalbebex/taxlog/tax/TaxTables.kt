/*
 * Progressive rate tables of China's individual income tax. Each table lists its brackets in
 * ascending order; a tax is taxable × rate − quick deduction of the bracket the amount falls in.
 */
package com.zalbebex.taxlog.tax

/** 一档税率：[upper] 为本档上限（含），最高档为正无穷。 */
data class TaxBracket(val upper: Double, val rate: Double, val quickDeduction: Double)

class TaxTable(val brackets: List<TaxBracket>) {

    /** 应纳税所得额所在档位；≤ 0 时为第一档。 */
    fun bracketOf(taxable: Double): TaxBracket = brackets.first { taxable <= it.upper }

    /** 速算扣除法计税，不低于 0，四舍五入到分。 */
    fun tax(taxable: Double): Double {
        if (taxable <= 0.0) return 0.0
        val b = bracketOf(taxable)
        return Money.round((taxable * b.rate - b.quickDeduction).coerceAtLeast(0.0))
    }
}

object TaxTables {
    internal const val INF = Double.POSITIVE_INFINITY

    internal fun table(vararg rows: Triple<Double, Double, Double>) =
        TaxTable(rows.map { TaxBracket(it.first, it.second, it.third) })

    /** 综合所得年度税率表（亦用于累计预扣预缴），七级 3%~45%。 */
    val ANNUAL = table(
        Triple(36000.0, 0.03, 0.0), Triple(144000.0, 0.10, 2520.0),
        Triple(300000.0, 0.20, 16920.0), Triple(420000.0, 0.25, 31920.0),
        Triple(660000.0, 0.30, 52920.0), Triple(960000.0, 0.35, 85920.0),
        Triple(INF, 0.45, 181920.0)
    )

    /** 按月换算后的综合所得税率表，全年一次性奖金单独计税时使用。 */
    val MONTHLY = table(
        Triple(3000.0, 0.03, 0.0), Triple(12000.0, 0.10, 210.0),
        Triple(25000.0, 0.20, 1410.0), Triple(35000.0, 0.25, 2660.0),
        Triple(55000.0, 0.30, 4410.0), Triple(80000.0, 0.35, 7160.0),
        Triple(INF, 0.45, 15160.0)
    )

    /** 经营所得税率表，五级 5%~35%。 */
    val BUSINESS = table(
        Triple(30000.0, 0.05, 0.0), Triple(90000.0, 0.10, 1500.0),
        Triple(300000.0, 0.20, 10500.0), Triple(500000.0, 0.30, 40500.0),
        Triple(INF, 0.35, 65500.0)
    )
}
