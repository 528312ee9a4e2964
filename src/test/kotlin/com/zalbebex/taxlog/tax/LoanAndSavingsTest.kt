/*
 * Checks MortgageCalculator's loan schedules for equal payment, equal principal and combined
 * commercial-plus-fund loans, along with its rate and house price helpers. It also checks
 * DepositCalculator's simple and monthly compound interest and ProvidentFundCalculator's
 * withdrawal amounts for each scenario. The loan tests share assertScheduleSums, which ties the
 * reported totals to the month-by-month rows.
 */
package com.zalbebex.taxlog.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class LoanAndSavingsTest {

    /**
     * The schedule must add up to the reported totals and to the full principal, and it must end
     * with nothing remaining. A rounding carry that is not settled in the last period fails here.
     */
    private fun assertScheduleSums(r: MortgageResult, principal: Double) {
        assertEquals(r.totalPayment, r.schedule.sumOf { it.payment }, 0.01)
        assertEquals(r.totalInterest, r.schedule.sumOf { it.interest }, 0.01)
        assertEquals(principal, r.schedule.sumOf { it.principal }, 0.01)
        assertEquals(0.0, r.schedule.last().remaining, 0.001)
    }

    @Test
    fun equalPaymentLoanMatchesTheAnnuityFormula() {
        val r = MortgageCalculator.calculateLoan(1_000_000.0, 3.5, 30, RepaymentMethod.EQUAL_PAYMENT)
        // Annuity formula with monthly rate 0.035 ÷ 12 over 360 months.
        assertEquals(4490.45, r.monthlyPayment, 0.001)
        assertEquals(360, r.schedule.size)
        // 末期结清分位舍入差，总利息与 4490.45 × 360 − P 相差不到 5 元
        assertEquals(4490.45 * 360 - 1_000_000.0, r.totalInterest, 5.0)
        assertScheduleSums(r, 1_000_000.0)
    }

    @Test
    fun equalPrincipalLoanPaysFixedPrincipalAndFallingInterest() {
        // 首期 2777.78 + 2916.67；总利息 ≈ P × r × (n + 1) / 2
        val r = MortgageCalculator.calculateLoan(1_000_000.0, 3.5, 30, RepaymentMethod.EQUAL_PRINCIPAL)
        // monthlyPayment is the first month's figure: 1000000 ÷ 360 = 2777.78 principal plus
        // 1000000 × 0.035 ÷ 12 = 2916.67 interest.
        assertEquals(5694.45, r.monthlyPayment, 0.001)
        assertEquals(1_000_000.0 * 0.035 / 12 * 361 / 2, r.totalInterest, 1.0)
        assertScheduleSums(r, 1_000_000.0)
    }

    @Test
    fun combinedLoanAddsCommercialAndFundParts() {
        // The first amount is the whole loan. The commercial part is what remains after the 400000
        // fund part, so 600000, as the separate calls below rebuild it.
        val input = MortgageInput(1_000_000.0, 3.5, 30, RepaymentMethod.EQUAL_PAYMENT, 400_000.0, 2.85, 0)
        val r = MortgageCalculator.calculateCombined(input, RepaymentMethod.EQUAL_PAYMENT)
        val commercial = MortgageCalculator.calculateLoan(600_000.0, 3.5, 30, RepaymentMethod.EQUAL_PAYMENT)
        val fund = MortgageCalculator.calculateLoan(400_000.0, 2.85, 30, RepaymentMethod.EQUAL_PAYMENT)
        assertEquals(commercial.monthlyPayment + fund.monthlyPayment, r.monthlyPayment, 0.001)
        assertEquals(commercial.totalInterest + fund.totalInterest, r.totalInterest, 0.01)
        assertScheduleSums(r, 1_000_000.0)
    }

    @Test
    fun zeroRateSplitsPrincipalEvenly() {
        // With no interest, the payment is the principal split evenly: 120000 ÷ 12.
        assertEquals(10000.0, MortgageCalculator.equalPayment(120000.0, 0.0, 12), 0.0)
    }

    @Test
    fun rateAlgorithmsAndHousePrice() {
        // DISCOUNT 9 gives 3.5 × (1 − 9%) = 3.15. SPREAD 50 adds 50 basis points, giving 4.0.
        assertEquals(3.15, MortgageCalculator.resolveRate(3.5, RateAlgorithm.DISCOUNT, 9.0), 1e-9)
        assertEquals(4.0, MortgageCalculator.resolveRate(3.5, RateAlgorithm.SPREAD, 50.0), 1e-9)
        // The result equals 3000000 × (100 − 30)%.
        assertEquals(2_100_000.0, MortgageCalculator.loanFromHousePrice(3_000_000.0, 90.0, 30.0), 0.001)
    }

    @Test
    fun simpleDepositPaysRateTimesYears() {
        val r = DepositCalculator.calculate(DepositInput(100000.0, 2.6, 24, false))
        // Simple interest: 100000 × 2.6% × 24 ÷ 12 years = 5200. effectiveRate is 5200 ÷ 100000.
        assertEquals(5200.0, r.interest, 0.001)
        assertEquals(105200.0, r.totalAmount, 0.001)
        assertEquals(0.052, r.effectiveRate, 1e-9)
    }

    @Test
    fun compoundDepositCompoundsMonthly() {
        // 100000 × 1.01^12
        val r = DepositCalculator.calculate(DepositInput(100000.0, 12.0, 12, true))
        // The monthly rate is 12% ÷ 12 = 1%, and 100000 × (1.01^12 − 1) = 12682.50.
        assertEquals(12682.50, r.interest, 0.001)
    }

    @Test
    fun rentWithdrawalIsCappedPerCityPerMonth() {
        val r = ProvidentFundCalculator.calculate(ProvidentFundInput(50000.0, 2000.0, FundWithdrawalScenario.RENT), "上海")
        // For 上海 the quota is 3000 a month even though the deposit is 2000, and the withdrawable
        // amount is 3000 × 12.
        assertEquals(3000.0, r.monthlyQuota, 0.001)
        assertEquals(36000.0, r.withdrawable, 0.001)
        assertEquals(0.0, r.lumpSum, 0.001)
    }

    @Test
    fun purchaseWithdrawsTheWholeBalanceAtOnce() {
        val r = ProvidentFundCalculator.calculate(ProvidentFundInput(50000.0, 2000.0, FundWithdrawalScenario.PURCHASE), "北京")
        // Buying a home takes the whole balance as a lump sum, with no monthly quota.
        assertEquals(50000.0, r.lumpSum, 0.001)
        assertEquals(0.0, r.monthlyQuota, 0.001)
    }

    @Test
    fun loanRepaymentWithdrawsTheMonthlyDeposit() {
        val r = ProvidentFundCalculator.calculate(ProvidentFundInput(50000.0, 2000.0, FundWithdrawalScenario.LOAN_REPAYMENT), "北京")
        // The quota equals the 2000 monthly deposit, and the withdrawable amount is 12 of them.
        assertEquals(2000.0, r.monthlyQuota, 0.001)
        assertEquals(24000.0, r.withdrawable, 0.001)
    }
}
