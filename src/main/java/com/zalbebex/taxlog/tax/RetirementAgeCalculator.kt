/*
 * Statutory retirement date under the gradual delay that starts in January 2025: people whose
 * original retirement month falls from 2025-01 on retire later by one month per step, up to a cap.
 */
package com.zalbebex.taxlog.tax

/** 职工类别：原退休年龄 → 目标年龄，每 [delayStepMonths] 个月延迟 1 个月，最多 [maxDelayMonths] 个月。 */
enum class WorkerCategory(
    val originalAge: Int,
    val targetAge: Int,
    val delayStepMonths: Int,
    val maxDelayMonths: Int
) {
    MALE_SIXTY(60, 63, 4, 36),
    FEMALE_FIFTY(50, 55, 2, 60),
    FEMALE_FIFTY_FIVE(55, 58, 4, 36)
}

data class RetirementResult(
    val retireYear: Int,
    val retireMonth: Int,
    val originalRetireYear: Int,
    val originalRetireMonth: Int,
    val delayMonths: Int,
    val category: WorkerCategory
)

object RetirementAgeCalculator {
    /** 2025 年 1 月的月序号（年 × 12 + 月 − 1）。 */
    private const val START = 2025 * 12

    /** 原退休月 = 出生年月 + 原退休年龄；早于 2025-01 不延迟，否则延迟 min(上限, 1 + 距 2025-01 月数 / 步长)。 */
    fun calculate(birthYear: Int, birthMonth: Int, category: WorkerCategory): RetirementResult {
        val original = (birthYear + category.originalAge) * 12 + birthMonth.coerceIn(1, 12) - 1
        val delay = if (original < START) 0
        else minOf(category.maxDelayMonths, 1 + (original - START) / category.delayStepMonths)
        val retire = original + delay
        return RetirementResult(
            retireYear = retire / 12,
            retireMonth = retire % 12 + 1,
            originalRetireYear = original / 12,
            originalRetireMonth = original % 12 + 1,
            delayMonths = delay,
            category = category
        )
    }
}
