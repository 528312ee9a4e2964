/*
 * Annual business income of individual businesses and sole proprietors, taxed on income minus
 * costs with the five-level BUSINESS table and kept apart from comprehensive income.
 */
package com.zalbebex.taxlog.tax

/** [netIncome] = 收入 − 成本费用 − 税额。 */
data class BusinessIncomeResult(
    val grossIncome: Double,
    val cost: Double,
    val taxableIncome: Double,
    val bracket: TaxBracket,
    val tax: Double,
    val netIncome: Double
)

object BusinessIncomeCalculator {

    /** 应纳税所得额 = 全年收入 − 成本费用及损失（不低于 0），查经营所得税率表。 */
    fun calculate(income: Double, cost: Double): BusinessIncomeResult {
        val taxable = Money.round((income - cost).coerceAtLeast(0.0))
        val tax = TaxTables.BUSINESS.tax(taxable)
        return BusinessIncomeResult(
            grossIncome = income,
            cost = cost,
            taxableIncome = taxable,
            bracket = TaxTables.BUSINESS.bracketOf(taxable),
            tax = tax,
            netIncome = Money.round(income - cost - tax)
        )
    }
}
