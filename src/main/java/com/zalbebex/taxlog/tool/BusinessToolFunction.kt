/*
 * Turns a map of named doubles into display rows for business income tax, leaving the bracket math
 * to BusinessIncomeCalculator and only formatting its result with the ToolRegistry helpers.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.BusinessIncomeCalculator

/**
 * Missing "income" or "cost" keys count as 0.0. The first two rows carry the highlighted tax and
 * net figures.
 */
internal val BusinessToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val income = values["income"] ?: 0.0
    val cost = values["cost"] ?: 0.0
    val r = BusinessIncomeCalculator.calculate(income, cost)
    listOf(
        ResultRow("预计应缴税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
        ResultRow("预计到手金额", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
        ResultRow("经营收入总额", ToolRegistry.yuan(r.grossIncome)),
        ResultRow("成本费用与损失", ToolRegistry.yuan(r.cost)),
        ResultRow("应纳税所得额", ToolRegistry.yuan(r.taxableIncome)),
        ResultRow("适用比例", ToolRegistry.percent(r.bracket.rate)),
        ResultRow("速算扣除数", ToolRegistry.yuan(r.bracket.quickDeduction)),
        ResultRow("说明", "经营所得按年计税，五级超额累进 5%~35%，不并入综合所得", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
