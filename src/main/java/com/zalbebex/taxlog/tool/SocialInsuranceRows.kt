/*
 * Turns form inputs into the result rows of the social insurance and housing fund calculator. It
 * picks a city profile by the "city" index, and a missing or out-of-range index falls back to the
 * first profile. It takes the personal housing-fund rate as a percent from "fund_rate", defaulting
 * to the profile's rate (0.07 becomes 7.0, then 0.07 again). It passes "salary" (0.0 if missing)
 * to SocialInsuranceCalculator.calculate and lays out its results.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.SocialInsuranceCalculator

/**
 * 五险一金计算器（按城市档位）。结果仅供参考。
 */
internal val SocialInsuranceRows: (Map<String, Double>) -> List<ResultRow> = { p ->
    // 城市序号越界时回退到第一个城市档位
    val profile = SocialInsuranceCalculator.PROFILES.getOrNull(p["city"]?.toInt() ?: 0)
        ?: SocialInsuranceCalculator.PROFILES.first()
    val fundPercent = p["fund_rate"] ?: (profile.housingFund.personal * 100)
    val r = SocialInsuranceCalculator.calculate(
        p["salary"] ?: 0.0,
        profile,
        fundPercent / 100.0
    )
    buildList {
        // Totals come first, then base and limits, then item details, then captions.
        add(ResultRow("个人月缴合计", ToolRegistry.yuan(r.personalTotal), RowStyle.HIGHLIGHT))
        add(ResultRow("单位月缴合计", ToolRegistry.yuan(r.employerTotal)))
        add(ResultRow("单位和个人合计", ToolRegistry.yuan(r.total), RowStyle.POSITIVE))
        add(ResultRow("缴费基数", ToolRegistry.yuan(r.base)))
        add(ResultRow("基数下限", ToolRegistry.yuan(profile.baseLower)))
        add(ResultRow("基数上限", ToolRegistry.yuan(profile.baseUpper)))
        // One row per calculated item, in the order r.items gives, showing the personal and
        // employer amounts together.
        r.items.forEach { item ->
            add(
                ResultRow(
                    item.name,
                    "个人 ${ToolRegistry.yuan(item.personalAmount)} / 单位 ${ToolRegistry.yuan(item.employerAmount)}"
                )
            )
        }
        // Shown only when the returned base exceeds the entered salary, for example salary 3000
        // with base 4000.
        if (r.base > (p["salary"] ?: 0.0)) {
            add(
                ResultRow(
                    "说明",
                    "工资低于当地缴费基数下限，已按下限 ${ToolRegistry.yuan(profile.baseLower)} 计算",
                    RowStyle.CAPTION
                )
            )
        }
        // Always added, whatever the input.
        add(
            ResultRow(
                "说明",
                "各城市比例与上下限每年调整且分区差异，本页为参考值，请以当地社保部门口径为准",
                RowStyle.CAPTION
            )
        )
        // The disclaimer is always the last row.
        add(
            ResultRow(
                "免责声明",
                "测算结果仅供参考，实际以税务部门核算口径为准",
                RowStyle.CAPTION
            )
        )
    }
}
