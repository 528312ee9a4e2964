/*
 * Time deposits: simple interest paid at maturity, as Chinese banks do for fixed deposits, or
 * monthly compounding for comparison.
 */
package com.zalbebex.taxlog.tax

import kotlin.math.pow

/** [annualRate] 为年利率百分数（2.6 即 2.6%）。 */
data class DepositInput(
    val principal: Double,
    val annualRate: Double,
    val termMonths: Int,
    val compound: Boolean
)

/** [effectiveRate] = 利息 / 本金，为整个存期的收益率（非年化）。 */
data class DepositResult(val totalAmount: Double, val interest: Double, val effectiveRate: Double)

object DepositCalculator {

    /** 单利：本金 × 年利率 × 月数 / 12；复利：本金 × (1 + 年利率 / 12)^月数 − 本金。 */
    fun calculate(input: DepositInput): DepositResult {
        val rate = input.annualRate / 100.0
        val interest = Money.round(
            if (input.compound) input.principal * ((1 + rate / 12).pow(input.termMonths) - 1)
            else input.principal * rate * input.termMonths / 12.0
        )
        return DepositResult(
            totalAmount = Money.round(input.principal + interest),
            interest = interest,
            effectiveRate = if (input.principal > 0) interest / input.principal else 0.0
        )
    }
}
