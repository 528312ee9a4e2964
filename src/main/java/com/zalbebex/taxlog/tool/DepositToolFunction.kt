/*
 * Computes deposit maturity values through DepositCalculator and adds an annualized yield next to
 * the per-term yield it returns.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.DepositCalculator
import com.zalbebex.taxlog.tax.DepositInput
import kotlin.math.pow

/**
 * The term defaults to 12 months and is clamped to 1..60. Compounding applies only when "compound"
 * truncates to 1. With compounding, the term yield is annualized as (1 + r)^(12/months) − 1, so
 * 10.25% over 24 months gives 5%. Otherwise the entered annual percent, floored at zero, is
 * divided by 100.
 */
internal val DepositToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val principal = values["principal"] ?: 0.0
    val months = (values["deposit_months"] ?: 12.0).toInt().coerceIn(1, 60)
    val compound = (values["compound"] ?: 0.0).toInt() == 1
    val rate = values["deposit_rate"] ?: 0.0
    val result = DepositCalculator.calculate(
        DepositInput(
            principal = principal,
            annualRate = rate,
            termMonths = months,
            compound = compound
        )
    )
    val periodRate = result.effectiveRate
    val annualizedRate = if (compound) {
        (periodRate + 1.0).pow(12.0 / months) - 1.0
    } else {
        rate.coerceAtLeast(0.0) / 100.0
    }
    listOf(
        ResultRow("到期本息", ToolRegistry.yuan(result.totalAmount), RowStyle.HIGHLIGHT),
        ResultRow("利息总额", ToolRegistry.yuan(result.interest), RowStyle.POSITIVE),
        ResultRow("本金", ToolRegistry.yuan(principal)),
        ResultRow("存期", "$months 个月"),
        ResultRow("到期收益率", ToolRegistry.percent(periodRate)),
        ResultRow("年化收益率", ToolRegistry.percent(annualizedRate)),
        ResultRow("说明", "国内银行存款通常按单利到期一次性还本付息；各银行挂牌利率随时调整，请以办理时页面显示的利率为准；整存整取最长按 5 年计息，超出部分按上限计算", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
