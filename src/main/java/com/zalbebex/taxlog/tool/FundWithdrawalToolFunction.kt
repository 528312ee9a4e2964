/*
 * Estimates housing provident fund withdrawals. It maps numeric inputs to a scenario and a city,
 * calls ProvidentFundCalculator, and lays out its amounts as rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.FundWithdrawalScenario
import com.zalbebex.taxlog.tax.ProvidentFundCalculator
import com.zalbebex.taxlog.tax.ProvidentFundInput
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator

/**
 * "fund_scenario" and "city" are truncated to indexes, and a missing key uses index 0. An
 * out-of-range index falls back to RENT and to the first profile's city.
 */
internal val FundWithdrawalToolFunction: (Map<String, Double>) -> List<ResultRow> = { values ->
    val scenario = FundWithdrawalScenario.values()
        .getOrNull(values["fund_scenario"]?.toInt() ?: 0)
        ?: FundWithdrawalScenario.RENT
    val cityName = SocialInsuranceCalculator.PROFILES
        .getOrNull(values["city"]?.toInt() ?: 0)
        ?.cityName
        ?: SocialInsuranceCalculator.PROFILES.first().cityName
    val r = ProvidentFundCalculator.calculate(
        ProvidentFundInput(
            balance = values["fund_balance"] ?: 0.0,
            monthlyBase = values["fund_monthly"] ?: 0.0,
            scenario = scenario
        ),
        cityName
    )
    buildList {
        add(ResultRow("可提取总额", ToolRegistry.yuan(r.withdrawable), RowStyle.HIGHLIGHT))
        // A positive lump sum replaces the monthly quota row, so exactly one of the two is shown.
        if (r.lumpSum > 0.0) {
            add(ResultRow("一次性可提取", ToolRegistry.yuan(r.lumpSum), RowStyle.POSITIVE))
        } else {
            add(ResultRow("每月提取额度", ToolRegistry.yuan(r.monthlyQuota), RowStyle.POSITIVE))
        }
        // Shows the raw input balance, not a value taken from the calculator result.
        add(ResultRow("账户余额", ToolRegistry.yuan(values["fund_balance"] ?: 0.0)))
        add(ResultRow("提取情形", scenario.displayName))
        add(ResultRow("所在城市", cityName))
        add(ResultRow("说明", r.note, RowStyle.CAPTION))
        add(ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION))
    }
}
