package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.FlatRateIncomeCalculator

/** 股息红利所得，按 20% 上限估算 */
internal val DividendToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val income = values["income"] ?: 0.0
    val r = FlatRateIncomeCalculator.dividendIncome(income)
    listOf(
        ResultRow("预计应缴税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
        ResultRow("预计到手金额", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
        ResultRow("适用比例", ToolRegistry.percent(r.rate)),
        ResultRow("说明", "上市公司股息红利另有差别化政策（持股超 1 年免税、1 个月至 1 年 10%），本页按 20% 上限估算", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
