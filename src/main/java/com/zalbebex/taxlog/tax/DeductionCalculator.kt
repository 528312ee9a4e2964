/*
 * Special additional deductions at the 2023 standards: children's education, infant care,
 * continuing education, serious-illness medical costs, housing loan interest or rent, and elderly
 * support. Monthly items give monthlyTotal; annualTotal adds the items claimed once a year.
 */
package com.zalbebex.taxlog.tax

/** 继续教育：学历教育每月 400（同一学历最长 48 个月）；职业资格证书取证当年一次 3600。 */
enum class ContinuingEduType(val amount: Double) {
    /**
     * This amount is monthly and enters monthlyTotal, but only while fewer than 48 months have
     * been used.
     */
    ACADEMIC(400.0),
    /**
     * This amount is one-off and is added only to annualTotal, never to the monthly sum.
     */
    CERTIFICATE(3600.0)
}

/** 住房租金按城市分档：直辖市、省会等 1500；市辖区户籍人口超过 100 万 1100；其余 800。 */
enum class RentTier(val monthly: Double) {
    TIER_1(1500.0),
    TIER_2(1100.0),
    TIER_3(800.0)
}

/**
 * 专项附加扣除条件。[continuingEduMonths] 为学历教育已扣除月数，满 48 个月不再扣除；
 * [elderlySharedMonthly] 为非独生子女分摊到的每月额度；[elderlyConfirmed] 仅记录用户已确认赡养条件，不影响计算。
 */
data class DeductionInput(
    val infantCount: Int = 0,
    val childCount: Int = 0,
    val continuingEduType: ContinuingEduType? = null,
    val continuingEduMonths: Int = 0,
    val medicalSelfPaid: Double = 0.0,
    val housingLoanEnabled: Boolean = false,
    val rentEnabled: Boolean = false,
    val rentTier: RentTier = RentTier.TIER_1,
    val elderlyEnabled: Boolean = false,
    val elderlySoleChild: Boolean = true,
    val elderlySharedMonthly: Double = 1500.0,
    val elderlyConfirmed: Boolean = false
)

/** [monthlyTotal] 为按月扣除合计；[annualTotal] = 按月合计 × 12 + 证书与大病医疗等按年扣除项。 */
data class DeductionResult(val monthlyTotal: Double, val annualTotal: Double)

object DeductionCalculator {
    private const val PER_CHILD = 2000.0
    private const val HOUSING_LOAN = 1000.0
    private const val ELDERLY_SOLE = 3000.0
    private const val ELDERLY_SHARE_CAP = 1500.0
    /**
     * Only self-paid medical cost above 15000 counts, capped at 80000: 50000 gives 35000, and
     * 120000 gives 105000, capped to 80000.
     */
    private const val MEDICAL_FLOOR = 15000.0
    private const val MEDICAL_CAP = 80000.0
    private const val ACADEMIC_MAX_MONTHS = 48

    fun calculate(input: DeductionInput): DeductionResult {
        // Infants and children are counted at the same 2000 each: one infant plus two children
        // give 6000; a negative combined count gives 0.
        val children = (input.childCount + input.infantCount).coerceAtLeast(0) * PER_CHILD
        // At 48 or more used months the academic deduction drops to 0, and the 48-month limit
        // applies to no other type.
        val academic = if (input.continuingEduType == ContinuingEduType.ACADEMIC &&
            input.continuingEduMonths < ACADEMIC_MAX_MONTHS
        ) ContinuingEduType.ACADEMIC.amount else 0.0
        // 房贷利息与住房租金只能择一，同时勾选时取较高者。
        val housing = maxOf(
            if (input.housingLoanEnabled) HOUSING_LOAN else 0.0,
            if (input.rentEnabled) input.rentTier.monthly else 0.0
        )
        // A sole child gets the full 3000 whatever elderlySharedMonthly holds; a shared amount is
        // clamped to 0..1500.
        val elderly = when {
            !input.elderlyEnabled -> 0.0
            input.elderlySoleChild -> ELDERLY_SOLE
            else -> input.elderlySharedMonthly.coerceIn(0.0, ELDERLY_SHARE_CAP)
        }
        // The monthly sum is rounded before being multiplied by 12 for the annual total.
        val monthly = Money.round(children + academic + housing + elderly)
        val certificate = if (input.continuingEduType == ContinuingEduType.CERTIFICATE)
            ContinuingEduType.CERTIFICATE.amount else 0.0
        val medical = (input.medicalSelfPaid - MEDICAL_FLOOR).coerceIn(0.0, MEDICAL_CAP)
        return DeductionResult(monthly, Money.round(monthly * 12 + certificate + medical))
    }
}
