/*
 * Checks per-payment withholding for labour, manuscript and royalty income, the five-level
 * business income table, the flat 20% dividend rate and social insurance with each city's
 * contribution base limits. Each expected amount is a hand calculation shown in a nearby comment
 * or in the arithmetic of the asserted values.
 */
package com.zalbebex.taxlog.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class OtherIncomeTest {

    private fun withhold(type: WithholdingIncomeType, income: Double) =
        WithholdingIncomeCalculator.calculate(type, income)

    @Test
    fun laborAtFourThousandDeductsEightHundredAboveItTwentyPercent() {
        // At exactly 4000 the flat 800 deduction still applies: 3200 × 20% = 640.
        val atEdge = withhold(WithholdingIncomeType.LABOR, 4000.0)
        assertEquals(800.0, atEdge.expenseDeducted, 0.001)
        assertEquals(640.0, atEdge.tax, 0.001)
        // Above 4000, 20% is deducted instead: 5000 × 80% = 4000, taxed at 20% = 800.
        val above = withhold(WithholdingIncomeType.LABOR, 5000.0)
        assertEquals(1000.0, above.expenseDeducted, 0.001)
        assertEquals(800.0, above.tax, 0.001)
    }

    @Test
    fun laborOverTwentyThousandTaxableUsesThirtyPercent() {
        // 30000 × 80% = 24000 → 24000 × 30% − 2000
        val r = withhold(WithholdingIncomeType.LABOR, 30000.0)
        assertEquals(24000.0, r.taxableIncome, 0.001)
        assertEquals(0.30, r.bracket.rate, 1e-9)
        assertEquals(5200.0, r.tax, 0.001)
        assertEquals(24800.0, r.netIncome, 0.001)
        // The amount that goes into the annual comprehensive income is the 80% income amount.
        assertEquals(24000.0, r.annualIncluded, 0.001)
    }

    @Test
    fun manuscriptIsReducedToSeventyPercent() {
        // 10000 × 80% × 70% = 5600, taxed at 20% = 1120.
        val r = withhold(WithholdingIncomeType.MANUSCRIPT, 10000.0)
        assertEquals(5600.0, r.taxableIncome, 0.001)
        assertEquals(1120.0, r.tax, 0.001)
        assertEquals(5600.0, r.annualIncluded, 0.001)
    }

    @Test
    fun royaltyIsWithheldAtTwentyPercent() {
        // 3000 − 800 = 2200 is taxed at 20% = 440. The annual amount, 2400, is 80% of the income,
        // so it differs from the withholding base.
        val r = withhold(WithholdingIncomeType.ROYALTY, 3000.0)
        assertEquals(2200.0, r.taxableIncome, 0.001)
        assertEquals(440.0, r.tax, 0.001)
        assertEquals(2400.0, r.annualIncluded, 0.001)
    }

    @Test
    fun businessIncomeUsesTheFiveLevelTable() {
        // (500000 − 300000) × 20% − 10500
        val r = BusinessIncomeCalculator.calculate(500000.0, 300000.0)
        assertEquals(200000.0, r.taxableIncome, 0.001)
        assertEquals(29500.0, r.tax, 0.001)
        assertEquals(170500.0, r.netIncome, 0.001)
    }

    @Test
    fun dividendIsTaxedFlatAtTwentyPercent() {
        val r = FlatRateIncomeCalculator.dividendIncome(10000.0)
        assertEquals(2000.0, r.tax, 0.001)
        assertEquals(8000.0, r.netIncome, 0.001)
    }

    @Test
    fun socialInsuranceBaseIsRaisedToTheFloor() {
        // 5000 is below the 北京 floor, so the base rises to 6821. The first item is 6821 × 8% and
        // the last, the fund, is 6821 × the 12% rate passed in.
        val r = SocialInsuranceCalculator.calculate(5000.0, SocialInsuranceCalculator.profile("北京"), 0.12)
        assertEquals(6821.0, r.base, 0.001)
        assertEquals(545.68, r.items.first().personalAmount, 0.001)
        assertEquals(818.52, r.items.last().personalAmount, 0.001)
        assertEquals(r.personalTotal + r.employerTotal, r.total, 0.001)
    }

    @Test
    fun socialInsuranceBaseIsCappedAndFundGoesLast() {
        // 50000 is above the 上海 cap, so the base falls to 36921. The fund is 36921 × 7% = 2584.47
        // for both the person and the employer.
        val r = SocialInsuranceCalculator.calculate(50000.0, SocialInsuranceCalculator.profile("上海"), 0.07)
        assertEquals(36921.0, r.base, 0.001)
        val fund = r.items.last()
        assertEquals("住房公积金", fund.name)
        assertEquals(2584.47, fund.personalAmount, 0.001)
        assertEquals(2584.47, fund.employerAmount, 0.001)
    }
}
