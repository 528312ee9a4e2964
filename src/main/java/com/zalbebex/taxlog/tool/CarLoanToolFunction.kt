/*
 * Estimates an equal-payment car loan from principal, annual percent rate and term, and derives
 * the totals from the monthly payment that MortgageCalculator returns.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.MortgageCalculator

/**
 * The term defaults to 36 months and is clamped to 1..120. The rate is a percent floored at zero,
 * so 6 becomes 0.005 per month. Total interest is months times the payment minus principal,
 * rounded by Money.round.
 */
internal val CarLoanToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val principal = values["principal"] ?: 0.0
    val rate = values["loan_rate"] ?: 0.0
    val months = (values["loan_months"] ?: 36.0).toInt().coerceIn(1, 120)
    val monthlyRate = rate.coerceAtLeast(0.0) / 100.0 / 12.0
    val monthly = MortgageCalculator.equalPayment(principal, monthlyRate, months)
    val totalInterest = Money.round(months * monthly - principal)
    val totalPayment = totalInterest + principal
    listOf(
        ResultRow("每期月供", ToolRegistry.yuan(monthly), RowStyle.HIGHLIGHT),
        ResultRow("总利息", ToolRegistry.yuan(totalInterest), RowStyle.POSITIVE),
        ResultRow("还款总额", ToolRegistry.yuan(totalPayment)),
        ResultRow("贷款本金", ToolRegistry.yuan(principal)),
        ResultRow("期数", "$months 个月"),
        ResultRow("说明", "车贷多为等额本息，实际月供与手续费以银行合同为准；部分车型可用「等额本息 + 尾款」组合方案", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
