/*
 * Covers DeductionCalculator's special additional deductions and RetirementAgeCalculator's delayed
 * retirement dates. Each case builds one input and compares the result fields. The retirement
 * expectations fit one pattern: one month of delay, plus one more for each full step of 2 or 4
 * months by which the original date falls after January 2025, up to the category's cap.
 */
package com.zalbebex.taxlog.tax

import org.junit.Assert.assertEquals
import org.junit.Test

class DeductionAndRetirementTest {

    private fun monthly(input: DeductionInput) = DeductionCalculator.calculate(input).monthlyTotal

    @Test
    fun housingLoanAndRentCountOnlyOnce() {
        // Turning both on yields 1500, not a sum, so only one of the two is counted.
        assertEquals(1500.0, monthly(DeductionInput(housingLoanEnabled = true, rentEnabled = true)), 0.001)
    }

    @Test
    fun rentFollowsTheCityTier() {
        assertEquals(1100.0, monthly(DeductionInput(rentEnabled = true, rentTier = RentTier.TIER_2)), 0.001)
        assertEquals(800.0, monthly(DeductionInput(rentEnabled = true, rentTier = RentTier.TIER_3)), 0.001)
    }

    @Test
    fun elderlyShareIsCappedForNonSoleChildren() {
        // The default input is a sole child and gets the full 3000. The 2000 shared amount for a
        // non-sole child is cut to 1500.
        assertEquals(3000.0, monthly(DeductionInput(elderlyEnabled = true)), 0.001)
        val shared = DeductionInput(elderlyEnabled = true, elderlySoleChild = false, elderlySharedMonthly = 2000.0)
        assertEquals(1500.0, monthly(shared), 0.001)
    }

    @Test
    fun annualTotalAddsSeriousIllnessAboveFifteenThousand() {
        // 每月 2000 + 2000 + 400 = 4400；大病医疗 30000 − 15000
        val r = DeductionCalculator.calculate(
            DeductionInput(infantCount = 1, childCount = 1, continuingEduType = ContinuingEduType.ACADEMIC, medicalSelfPaid = 30000.0)
        )
        // 2000 for the infant, 2000 for the child and 400 for academic continuing education.
        assertEquals(4400.0, r.monthlyTotal, 0.001)
        // Serious illness counts only in the annual total: 52800 + (30000 − 15000) = 67800.
        assertEquals(4400.0 * 12 + 15000.0, r.annualTotal, 0.001)
    }

    private fun retire(year: Int, month: Int, c: WorkerCategory) = RetirementAgeCalculator.calculate(year, month, c)

    @Test
    fun menRetiringBefore2025AreNotDelayed() {
        // The man turns 60 in December 2024, before the delay starts, so the original date stands.
        val r = retire(1964, 12, WorkerCategory.MALE_SIXTY)
        assertEquals(0, r.delayMonths)
        assertEquals(2024, r.retireYear)
        assertEquals(12, r.retireMonth)
    }

    @Test
    fun menDelayOneMonthPerFourAndCapAtSixtyThree() {
        // The original date is April 2025, 3 months after January 2025: 1 + 3 ÷ 4 = 1. May is 4
        // months after: 1 + 1 = 2, giving July.
        assertEquals(1, retire(1965, 4, WorkerCategory.MALE_SIXTY).delayMonths)
        val may = retire(1965, 5, WorkerCategory.MALE_SIXTY)
        assertEquals(2, may.delayMonths)
        assertEquals(2025, may.retireYear)
        assertEquals(7, may.retireMonth)
        val late = retire(1980, 1, WorkerCategory.MALE_SIXTY)
        // The original date is January 2040, 180 months after January 2025: 1 + 45 = 46, capped at
        // 36, which is three years to age 63.
        assertEquals(36, late.delayMonths)
        assertEquals(2043, late.retireYear)
        assertEquals(1, late.retireMonth)
    }

    @Test
    fun womenFromFiftyDelayOneMonthPerTwoUpToSixty() {
        val r = retire(1975, 3, WorkerCategory.FEMALE_FIFTY)
        assertEquals(2025, r.originalRetireYear)
        assertEquals(3, r.originalRetireMonth)
        // The original date is March 2025, 2 months after January 2025: 1 + 2 ÷ 2 = 2 months, so
        // May.
        assertEquals(2, r.delayMonths)
        assertEquals(5, r.retireMonth)
        // The original date is June 2040: 1 + 185 ÷ 2 = 93, capped at 60.
        assertEquals(60, retire(1990, 6, WorkerCategory.FEMALE_FIFTY).delayMonths)
    }

    @Test
    fun womenFromFiftyFiveDelayOneMonthPerFour() {
        // 原退休 2035-01，距 2025-01 共 120 个月 → 1 + 30 = 31 个月
        val r = retire(1980, 1, WorkerCategory.FEMALE_FIFTY_FIVE)
        assertEquals(31, r.delayMonths)
        // January 2035 plus 31 months is August 2037.
        assertEquals(2037, r.retireYear)
        assertEquals(8, r.retireMonth)
    }
}
