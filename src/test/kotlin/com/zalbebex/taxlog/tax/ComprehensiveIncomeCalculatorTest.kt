/*
 * Checks ComprehensiveIncomeCalculator's cumulative monthly withholding, annual settlement, annual
 * bonus comparison and net-to-gross reversal, and Money's formatting and half-up rounding. Each
 * expected value is worked by hand in the Chinese comments next to it and compared as a double
 * within a small tolerance.
 */
package com.zalbebex.taxlog.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class ComprehensiveIncomeCalculatorTest {

    @Test
    fun cumulativeWithholdingCrossesIntoTenPercentInMonthThree() {
        // 每月应税 20000 − 5000 − 2000 = 13000；第 2 月累计 26000 → 780，第 3 月 39000 → 1380
        fun month(n: Int) = ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(20000.0, n, 2000.0, 0.0))
        // Month 2 alone owes the cumulative 780 minus month 1's 390, which is 13000 × 3%.
        assertEquals(390.0, month(2).taxThisMonth, 0.001)
        val r = month(3)
        assertEquals(39000.0, r.taxableCumulative, 0.001)
        // 39000 is past 36000, so the 10% band applies: 3900 − 2520 = 1380. Month 3 then owes 1380
        // − 780 = 600.
        assertEquals(1380.0, r.taxCumulative, 0.001)
        assertEquals(600.0, r.taxThisMonth, 0.001)
        assertEquals(0.10, r.bracket.rate, 1e-9)
        // 20000 gross − 2000 social insurance − 600 tax = 17400.
        assertEquals(17400.0, r.netIncome, 0.001)
        // The effective rate divides the cumulative tax by the cumulative gross, 3 × 20000.
        assertEquals(1380.0 / 60000.0, r.effectiveRate, 1e-9)
    }

    @Test
    fun settlementRefundsOverpaidTax() {
        // 120000 − (60000 + 24000 + 6000) = 30000 → 900，已预缴 1500 → 退 600；年到手 29100
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(annualSalary = 120000.0, socialInsurance = 24000.0, specialDeduction = 6000.0, prepaidTax = 1500.0)
        )
        // The 60000 basic deduction plus 24000 social insurance plus 6000 special deduction.
        assertEquals(90000.0, r.deductions, 0.001)
        assertEquals(900.0, r.taxPayable, 0.001)
        assertEquals(600.0, r.refund, 0.001)
        assertEquals(0.0, r.additionalTax, 0.001)
        // Take-home here is total income minus deductions minus tax: 120000 − 90000 − 900.
        assertEquals(29100.0, r.totalIncome - r.deductions - r.taxPayable, 0.001)
    }

    @Test
    fun settlementCountsOtherIncomeAtReducedSharesAndAsksForMore() {
        // 100000 + 50000×80% + 10000×56% + 10000×80% = 153600；应税 73600 → 4840，已预缴 3000 → 补 1840
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(100000.0, 50000.0, 10000.0, 10000.0, 20000.0, 0.0, 3000.0)
        )
        // The positional arguments follow the order in the comment above. The fifth argument,
        // 20000, is subtracted with the 60000 basic deduction to leave 73600, which falls in the
        // 10% band: 7360 − 2520 = 4840.
        assertEquals(153600.0, r.totalIncome, 0.001)
        assertEquals(73600.0, r.taxableIncome, 0.001)
        assertEquals(4840.0, r.taxPayable, 0.001)
        assertEquals(1840.0, r.additionalTax, 0.001)
        assertEquals(0.0, r.refund, 0.001)
    }

    @Test
    fun bonusAloneIsMergedWhenIncomeIsUnderTheBasicDeduction() {
        // Standalone: 36000 ÷ 12 = 3000 is taxed at 3%, giving 1080. Merged: 36000 is below the
        // 60000 basic deduction, so no tax is due.
        val r = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(36000.0, 0.0, 0.0, 0.0))
        assertEquals(1080.0, r.standaloneTax, 0.001)
        assertEquals(0.0, r.mergedTax, 0.001)
        // A negative difference means merging costs less, which drives the MERGED choice.
        assertEquals(-1080.0, r.mergedMinusStandalone, 0.001)
        assertEquals(MergeChoice.MERGED, r.recommended)
    }

    @Test
    fun bonusStandaloneWinsOnTopOfHighOtherIncome() {
        // 其他收入应税 120000 → 9480；奖金 36000 ÷ 12 = 3000 → 3% → 1080；并入应税 156000 → 14280
        val r = ComprehensiveIncomeCalculator.compareAnnualBonus(BonusInput(36000.0, 200000.0, 20000.0, 0.0))
        // standaloneTax is the whole-year figure: 9480 on the other income plus 1080 on the bonus.
        assertEquals(10560.0, r.standaloneTax, 0.001)
        assertEquals(14280.0, r.mergedTax, 0.001)
        assertEquals(3720.0, r.mergedMinusStandalone, 0.001)
        assertEquals(MergeChoice.STANDALONE, r.recommended)
        // The net figures take off only the tax the bonus adds: 36000 − 1080, and 36000 − (14280 −
        // 9480).
        assertEquals(34920.0, r.standaloneNet, 0.001)
        assertEquals(31200.0, r.mergedNet, 0.001)
    }

    @Test
    fun reverseFromNetSalaryRoundTrips() {
        // Takes the December cumulative case and feeds the gross back in. The 0.011 tolerance
        // allows about a cent of rounding drift in the reversal.
        val gross = ComprehensiveIncomeCalculator.reverseFromNetSalary(15000.0, 12, 2000.0, 1000.0)
        val net = ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(gross, 12, 2000.0, 1000.0)).netIncome
        assertEquals(15000.0, net, 0.011)
    }

    @Test
    fun moneyGroupsThousandsAndRoundsHalfUp() {
        // The default form keeps two decimals and groups thousands with commas.
        assertEquals("12,345.60", Money.format(12345.6))
        // With false the decimals are dropped, and .5 rounds up to 6,822.
        assertEquals("6,822", Money.format(6821.5, false))
        assertEquals("3.33", Money.format(3.325))
        // 2.675 is stored as a double slightly below 2.675, so a plain binary round would give
        // 2.67; the expected 2.68 shows the rounding works on the decimal value.
        assertEquals(2.68, Money.round(2.675), 0.0)
    }
}
