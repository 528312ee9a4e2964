/*
 * Solves for the gross monthly salary that yields a target net pay. It then feeds that gross back
 * through the forward cumulative-withholding calculation, so the shown tax, taxable total and rate
 * come from the same engine.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.SalaryInput

internal object ReverseSalaryTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val netTarget = params["net_target"] ?: 0.0
        // Months are truncated and then clamped to 1..12, so 0 becomes 1, 6.9 becomes 6 and 20
        // becomes 12.
        val months = (params["months"] ?: 12.0).toInt().coerceIn(1, 12)
        val socialTotal = params["social"] ?: 0.0
        val special = params["special"] ?: 0.0
        val grossMonthly = ComprehensiveIncomeCalculator.reverseFromNetSalary(
            netTarget,
            months,
            socialTotal,
            special
        )
        // The forward pass reuses the same months, social and special values as the reverse solve,
        // so its figures match the solved gross.
        val withholding = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(grossMonthly, months, socialTotal, special)
        )
        return listOf(
            ResultRow("反推税前月薪", ToolRegistry.yuan(grossMonthly), RowStyle.HIGHLIGHT),
            ResultRow("反推全年税前", ToolRegistry.yuan(grossMonthly * months), RowStyle.POSITIVE),
            ResultRow("每月应扣个税", ToolRegistry.yuan(withholding.taxThisMonth)),
            ResultRow("累计应纳税所得额", ToolRegistry.yuan(withholding.taxableCumulative)),
            ResultRow("适用预扣比例", ToolRegistry.percent(withholding.bracket.rate)),
            ResultRow("说明", "按等额发放、累计预扣预缴口径二分求解，与工资条上的个税可能存在极小分位差异", RowStyle.CAPTION),
            ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
        )
    }
}
