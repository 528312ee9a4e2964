/*
 * Turns one labor-remuneration amount into display rows. It passes the amount to
 * WithholdingIncomeCalculator with the LABOR type, maps each result field onto a labelled
 * ResultRow, and ends with two fixed caption rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.WithholdingIncomeCalculator
import com.zalbebex.taxlog.tax.WithholdingIncomeType

internal object LaborTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // A missing income key is computed as 0.0 instead of being rejected, so the tool always
        // returns the full row list.
        val result = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.LABOR, params["income"] ?: 0.0)
        return listOf(
            ResultRow("预计预扣税额", ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow("预计到手金额", ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用额", ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow("计税基数", ToolRegistry.yuan(result.taxableIncome)),
            ResultRow("预扣比例", ToolRegistry.percent(result.bracket.rate)),
            ResultRow("次年汇算计入", ToolRegistry.yuan(result.annualIncluded)),
            ResultRow("说明", "预扣按 20%~40% 预缴，次年汇算按 80% 计入综合所得，差额多在次年退还", RowStyle.CAPTION),
            ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
        )
    }
}
