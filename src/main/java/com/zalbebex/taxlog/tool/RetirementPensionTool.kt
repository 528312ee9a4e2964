/*
 * Estimates a basic monthly pension at 1% of the base per contribution year and lists the monthly,
 * yearly and input figures as rows.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.Money

internal object RetirementPensionTool : (Map<String, Double>) -> List<ResultRow> {
    override fun invoke(params: Map<String, Double>): List<ResultRow> {
        val age = params["age"] ?: 60.0
        val pensionBase = params["pension_base"] ?: 0.0
        // Negative months are clamped to zero, so a missing or negative value gives a zero
        // pension.
        val months = params["months_served"]?.coerceAtLeast(0.0) ?: 0.0
        val years = months / 12.0
        // base * (1 + average contribution index) / 2, with the index taken as 1
        val monthly = pensionBase * 2.0 / 2.0 * years * 0.01
        return listOf(
            ResultRow("估算月养老金", ToolRegistry.yuan(monthly), RowStyle.HIGHLIGHT),
            ResultRow("估算年养老金", ToolRegistry.yuan(monthly * 12.0), RowStyle.POSITIVE),
            ResultRow("退休年龄", "$age 岁"),
            ResultRow("缴费年限", "${Money.round(years)} 年"),
            ResultRow("计发基数（按缴费基数代入）", ToolRegistry.yuan(pensionBase)),
            ResultRow("说明", "本页按「本人平均缴费指数 = 1」估算基础养老金，未叠加社平工资增长、个人账户与过渡性养老金，仅作量级参考", RowStyle.CAPTION),
            ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
        )
    }
}
