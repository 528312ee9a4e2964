/*
 * Incomes taxed alone at the flat 20% rate: dividends, interest and bonuses on shares, and
 * incidental income such as lottery prizes. Neither enters the comprehensive income.
 */
package com.zalbebex.taxlog.tax

data class FlatRateResult(val tax: Double, val netIncome: Double, val rate: Double)

object FlatRateIncomeCalculator {
    private const val RATE = 0.2

    /** 利息、股息、红利所得：按次全额 × 20%。 */
    fun dividendIncome(income: Double): FlatRateResult = flat(income)

    /** 偶然所得：按次全额 × 20%。 */
    fun incidentalIncome(income: Double): FlatRateResult = flat(income)

    private fun flat(income: Double): FlatRateResult {
        val amount = income.coerceAtLeast(0.0)
        val tax = Money.round(amount * RATE)
        return FlatRateResult(tax, Money.round(amount - tax), RATE)
    }
}
