/*
 * Produces royalty rows by running WithholdingIncomeCalculator with the ROYALTY type and mapping
 * its tax, net, deduction, taxable and annual-inclusion figures onto labelled rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.WithholdingIncomeCalculator
import com.zalbebex.taxlog.tax.WithholdingIncomeType

internal object RoyaltyTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        // A missing income key is computed as 0.0.
        val result = WithholdingIncomeCalculator.calculate(WithholdingIncomeType.ROYALTY, params["income"] ?: 0.0)
        // The rate row is the fixed string 20%, not the bracket from the result.
        return listOf(
            ResultRow("预计预扣税额", ToolRegistry.yuan(result.tax), RowStyle.HIGHLIGHT),
            ResultRow("预计到手金额", ToolRegistry.yuan(result.netIncome), RowStyle.POSITIVE),
            ResultRow("减除费用额", ToolRegistry.yuan(result.expenseDeducted)),
            ResultRow("计税基数", ToolRegistry.yuan(result.taxableIncome)),
            ResultRow("预扣比例", "20%"),
            ResultRow("次年汇算计入", ToolRegistry.yuan(result.annualIncluded)),
            ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
        )
    }
}
