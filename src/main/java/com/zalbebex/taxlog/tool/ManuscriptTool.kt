/*
 * Builds manuscript-fee rows by running WithholdingIncomeCalculator with the MANUSCRIPT type and
 * mapping its figures onto labelled rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.WithholdingIncomeCalculator
import com.zalbebex.taxlog.tax.WithholdingIncomeType

internal object ManuscriptTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val result = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.MANUSCRIPT, params["income"] ?: 0.0)
        // The rate row is the literal 20%, not the calculated bracket rate, and no explanatory
        // caption comes before the disclaimer.
        return listOf(
            ResultRow("预计预扣税额", ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow("预计到手金额", ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用额", ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow("收入额（减按 70%）", ToolRegistry.yuan(result.taxableIncome)),
            ResultRow("预扣比例", "20%"),
            ResultRow("次年汇算计入", ToolRegistry.yuan(result.annualIncluded)),
            ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
        )
    }
}
