package com.zalbebex.taxlog.tool

/** 个税申报日历：固定说明行，不读取输入。 */
internal val TaxCalendarRows: (Map<String, Double>) -> List<ResultRow> = {
    listOf(
        ResultRow("每月申报期", "每月 1 日至 15 日", RowStyle.HIGHLIGHT),
        ResultRow("工资薪金申报", "单位按月代扣代缴，次月 15 日前申报缴税"),
        ResultRow("全年一次性奖金", "政策延续至 2027-12-31", RowStyle.HIGHLIGHT),
        ResultRow("年度汇算期", "次年 3 月 1 日至 6 月 30 日"),
        ResultRow("汇算办理渠道", "个人所得税 APP 或网页端「综合所得年度汇算」"),
        ResultRow("专项附加扣除", "每年 3 月至 6 月确认下一年度扣除信息"),
        ResultRow("标准工资薪金申报", "次年 5 月 31 日前报送上一年度全员全额薪金明细"),
        ResultRow("说明", "申报期遇法定节假日顺延，以税务机关公告为准", RowStyle.CAPTION),
        ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION)
    )
}
