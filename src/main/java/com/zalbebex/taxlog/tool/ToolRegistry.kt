/*
 * Registers every calculator tool as a ToolSpec: its id, title, icon, summary, category, form
 * fields (keys match the params each tool function reads) and the function itself. The formatting
 * helpers are shared by the tool functions.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.FundWithdrawalScenario
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator
import com.zalbebex.taxlog.tax.WorkerCategory

object ToolRegistry {

    /**
     * Amount fields default to the yuan suffix; callers pass another suffix only when a different
     * unit is needed.
     */
    private fun amount(key: String, labelRes: Int, default: Double, suffix: String = "元") =
        FieldSpec(key, labelRes, FieldType.AMOUNT, defaultValue = default, suffix = suffix)

    /**
     * Integer fields still take a Double default because FieldSpec stores every default as Double.
     */
    private fun int(key: String, labelRes: Int, default: Double, suffix: String) =
        FieldSpec(key, labelRes, FieldType.INT, defaultValue = default, suffix = suffix)

    /**
     * Each option's value is its position in labels as a Double (0.0, 1.0, …), so reordering
     * labels changes which value a choice yields.
     */
    private fun select(key: String, labelRes: Int, labels: List<String>) =
        FieldSpec(key, labelRes, FieldType.SELECT,
            options = labels.mapIndexed { i, label -> SelectOption(i.toDouble(), label) })

    /**
     * City options follow PROFILES order, so option value i refers to PROFILES[i] and the label
     * equals that profile's cityName.
     */
    private fun cityField() = select("city", R.string.field_city, SocialInsuranceCalculator.PROFILES.map { it.cityName })

    /**
     * Tools are listed in display order, and each id should be unique because find returns the
     * first match. The fund_rate default reads PROFILES.first(), which is Beijing, so it is 0.12 ×
     * 100 = 12.0 and changes if the first profile changes. The fund_scenario and category selects
     * build their labels from values(), so their option indices follow the enum declaration order.
     * The calendar and rate_table tools take no fields.
     */
    val tools: List<ToolSpec> = listOf(
        ToolSpec("labor", R.string.tool_labor_title, R.drawable.ic_tool_labor, R.string.tool_labor_summary,
            ToolCategory.TAX, listOf(amount("income", R.string.field_labor_income, 10000.0)), LaborTool),
        ToolSpec("manuscript", R.string.tool_manuscript_title, R.drawable.ic_tool_manuscript, R.string.tool_manuscript_summary,
            ToolCategory.TAX, listOf(amount("income", R.string.field_manuscript_income, 5000.0)), ManuscriptTool),
        ToolSpec("royalty", R.string.tool_royalty_title, R.drawable.ic_tool_royalty, R.string.tool_royalty_summary,
            ToolCategory.TAX, listOf(amount("income", R.string.field_royalty_income, 10000.0)), RoyaltyTool),
        ToolSpec("business", R.string.tool_business_title, R.drawable.ic_tool_business, R.string.tool_business_summary,
            ToolCategory.TAX, listOf(
                amount("income", R.string.field_annual_business_income, 300000.0),
                amount("cost", R.string.field_cost, 100000.0),
            ), BusinessToolFunction),
        ToolSpec("dividend", R.string.tool_dividend_title, R.drawable.ic_tool_dividend, R.string.tool_dividend_summary,
            ToolCategory.TAX, listOf(amount("income", R.string.field_dividend_income, 10000.0)), DividendToolFunction),
        ToolSpec("incidental", R.string.tool_incidental_title, R.drawable.ic_tool_incidental, R.string.tool_incidental_summary,
            ToolCategory.TAX, listOf(amount("income", R.string.field_prize_income, 10000.0)), IncidentalToolFunction),
        ToolSpec("reverse_salary", R.string.tool_reverse_title, R.drawable.ic_tool_reverse, R.string.tool_reverse_summary,
            ToolCategory.TAX, listOf(
                amount("net_target", R.string.field_net_target, 15000.0),
                int("months", R.string.field_months, 12.0, "个月"),
                amount("social", R.string.field_social, 2000.0),
                amount("special", R.string.field_special_deduction, 0.0),
            ), ReverseSalaryTool),
        ToolSpec("social", R.string.tool_social_title, R.drawable.ic_tool_social, R.string.tool_social_summary,
            ToolCategory.FINANCE, listOf(
                cityField(),
                amount("salary", R.string.field_monthly_salary, 15000.0),
                FieldSpec("fund_rate", R.string.field_fund_rate, FieldType.PERCENT,
                    defaultValue = SocialInsuranceCalculator.PROFILES.first().housingFund.personal * 100, suffix = "%"),
            ), SocialInsuranceRows),
        ToolSpec("fund_withdraw", R.string.tool_fund_withdraw_title, R.drawable.ic_tool_fund_withdraw, R.string.tool_fund_withdraw_summary,
            ToolCategory.FINANCE, listOf(
                select("fund_scenario", R.string.field_fund_scenario, FundWithdrawalScenario.values().map { it.displayName }),
                cityField(),
                amount("fund_balance", R.string.field_fund_balance, 50000.0),
                amount("fund_monthly", R.string.field_fund_monthly, 2000.0),
            ), FundWithdrawalToolFunction),
        ToolSpec("deposit", R.string.tool_deposit_title, R.drawable.ic_tool_deposit, R.string.tool_deposit_summary,
            ToolCategory.FINANCE, listOf(
                amount("principal", R.string.field_deposit_principal, 100000.0),
                FieldSpec("deposit_rate", R.string.field_deposit_rate, FieldType.PERCENT, defaultValue = 1.5, suffix = "%"),
                int("deposit_months", R.string.field_deposit_months, 12.0, "个月"),
                select("compound", R.string.field_deposit_compound, listOf("单利（到期一次性还本付息）", "按月复利")),
            ), DepositToolFunction),
        ToolSpec("car_loan", R.string.tool_car_loan_title, R.drawable.ic_tool_car_loan, R.string.tool_car_loan_summary,
            ToolCategory.FINANCE, listOf(
                amount("principal", R.string.field_car_loan_amount, 100000.0),
                FieldSpec("loan_rate", R.string.field_car_loan_rate, FieldType.PERCENT, defaultValue = 3.5, suffix = "%"),
                int("loan_months", R.string.field_car_loan_months, 36.0, "个月"),
            ), CarLoanToolFunction),
        ToolSpec("retirement_age", R.string.tool_retirement_age_title, R.drawable.ic_tool_retirement, R.string.tool_retirement_age_summary,
            ToolCategory.DAILY, listOf(
                int("birth_year", R.string.field_birth_year, 1980.0, "年"),
                int("birth_month", R.string.field_birth_month, 1.0, "月"),
                select("category", R.string.field_worker_category, WorkerCategory.values().map { displayName(it) }),
            ), RetirementAgeTool),
        ToolSpec("pension", R.string.tool_pension_title, R.drawable.ic_tool_pension, R.string.tool_pension_summary,
            ToolCategory.DAILY, listOf(
                int("age", R.string.field_retire_age, 60.0, "岁"),
                amount("pension_base", R.string.field_contribution_base, 8000.0),
                int("months_served", R.string.field_months_served, 360.0, "个月"),
            ), RetirementPensionTool),
        ToolSpec("calendar", R.string.tool_calendar_title, R.drawable.ic_tool_calendar, R.string.tool_calendar_summary,
            ToolCategory.DAILY, emptyList(), TaxCalendarRows),
        ToolSpec("rate_table", R.string.tool_rate_table_title, R.drawable.ic_tool_rate_table, R.string.tool_rate_table_summary,
            ToolCategory.DAILY, emptyList(), TaxRateTableRows),
    )

    /**
     * This is a linear search by id that returns null for an unknown id.
     */
    fun find(id: String): ToolSpec? = tools.firstOrNull { it.id == id }

    /**
     * The output has a yuan sign, US thousands grouping and two decimals rounded HALF_UP: 12345.6
     * becomes "¥12,345.60".
     */
    fun yuan(v: Double): String = "¥" + Money.format(v)

    /** 比例转百分比，保留两位小数：0.2 → "20.0%"，0.020184 → "2.02%"。 */
    fun percent(rate: Double): String = "${Money.round(rate * 100)}%"

    /**
     * The when is exhaustive over WorkerCategory, so a new constant must get a label here; the
     * labels feed the category select in values() order.
     */
    fun displayName(category: WorkerCategory): String = when (category) {
        // MALE_SIXTY also covers women whose original retirement age was 60, since both start from
        // 60 and move toward 63.
        WorkerCategory.MALE_SIXTY -> "男职工 / 原 60 岁女职工"
        WorkerCategory.FEMALE_FIFTY -> "原 50 岁女职工"
        WorkerCategory.FEMALE_FIFTY_FIVE -> "原 55 岁女职工"
    }
}
