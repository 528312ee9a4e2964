/*
 * Computes a retirement date from birth year, birth month and worker category. It then formats the
 * new and original dates, the delay and the category's delay rules as rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.RetirementAgeCalculator
import com.zalbebex.taxlog.tax.WorkerCategory

internal object RetirementAgeTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // The category arrives as a double index truncated to Int. An index outside
        // WorkerCategory's range, such as -1, falls back to MALE_SIXTY, while a missing key
        // becomes index 0, the first declared constant.
        val category = WorkerCategory.values().getOrNull((params["category"] ?: 0.0).toInt())
            ?: WorkerCategory.MALE_SIXTY
        // Absent birth fields default to January 1980.
        val result = RetirementAgeCalculator.calculate(
            params["birth_year"]?.toInt() ?: 1980,
            params["birth_month"]?.toInt() ?: 1,
            category
        )
        return listOf(
            ResultRow("法定退休年月", "${result.retireYear} 年 ${result.retireMonth} 月", RowStyle.HIGHLIGHT),
            ResultRow("原法定退休年月", "${result.originalRetireYear} 年 ${result.originalRetireMonth} 月"),
            ResultRow("延迟月数", "${result.delayMonths} 个月"),
            ResultRow("职工类别", ToolRegistry.displayName(result.category)),
            ResultRow("说明", "2025 年 1 月起实施渐进式延迟退休：每 ${result.category.delayStepMonths} 个月延迟 1 个月，最多延迟 ${result.category.maxDelayMonths} 个月（${result.category.originalAge} 岁 → ${result.category.targetAge} 岁）", RowStyle.CAPTION)
        )
    }
}
