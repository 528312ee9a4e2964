package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.FlatRateIncomeCalculator

/** 偶然所得，单独按 20% 比例税率计税 */
internal val IncidentalToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val income = values["income"] ?: 0.0
    val r = FlatRateIncomeCalculator.incidentalIncome(income)
    listOf(
        ResultRow("预计应缴税额", ToolRegistry.yuan(r.tax), RowStyle.HIGHLIGHT),
        ResultRow("预计到手金额", ToolRegistry.yuan(r.netIncome), RowStyle.POSITIVE),
        ResultRow("适用比例", ToolRegistry.percent(r.rate)),
        ResultRow("说明", "偶然所得指中奖、中彩、中奖彩票等，单独按 20% 比例税率计税，不并入综合所得", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
