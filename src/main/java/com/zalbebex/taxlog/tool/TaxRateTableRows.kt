/*
 * Builds fixed reference rows for three TaxTables schedules: annual comprehensive income, the
 * monthly table used for bonuses, and business income. Inputs are ignored. Each schedule has a
 * heading row followed by one row per bracket with its rate, range and quick deduction. Ranges are
 * built from neighbouring brackets, so each table's brackets must be in ascending order.
 */
package com.zalbebex.taxlog.tool

import com.zalbebex.taxlog.tax.TaxTables

/** 综合所得、年终奖与经营所得税率表：固定说明行，不读取输入。 */
internal val TaxRateTableRows: (Map<String, Double>) -> List<ResultRow> = {
    buildList {
        add(ResultRow("综合所得税率表", "七级超额累进", RowStyle.HIGHLIGHT))
        // Index 0 reads "not exceeding upper". Index i reads from brackets[i-1].upper to its own
        // upper, so the second bracket starts where the first one ends.
        TaxTables.ANNUAL.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) "不超过 ${ToolRegistry.yuan(b.upper)}"
            else "超过 ${ToolRegistry.yuan(TaxTables.ANNUAL.brackets[i - 1].upper)} 至 ${ToolRegistry.yuan(b.upper)}"
            add(
                ResultRow(
                    "${ToolRegistry.percent(b.rate)} 档",
                    "$range ｜ 速算扣除 ${ToolRegistry.yuan(b.quickDeduction)}"
                )
            )
        }
        // The bonus heading states the ÷12 lookup; for example, a 36000 bonus is looked up at 3000
        // in the monthly table.
        add(ResultRow("年终奖单独计税", "按奖金 ÷ 12 查月度税率表，对奖金全额计税", RowStyle.HIGHLIGHT))
        // Same range formatting, applied to the monthly table.
        TaxTables.MONTHLY.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) "不超过 ${ToolRegistry.yuan(b.upper)}"
            else "超过 ${ToolRegistry.yuan(TaxTables.MONTHLY.brackets[i - 1].upper)} 至 ${ToolRegistry.yuan(b.upper)}"
            add(
                ResultRow(
                    "${ToolRegistry.percent(b.rate)} 档",
                    "$range ｜ 速算扣除 ${ToolRegistry.yuan(b.quickDeduction)}"
                )
            )
        }
        add(ResultRow("经营所得", "五级 5%~35%，不并入综合所得", RowStyle.HIGHLIGHT))
        // Same range formatting, applied to the business-income table.
        TaxTables.BUSINESS.brackets.forEachIndexed { i, b ->
            val range = if (i == 0) "不超过 ${ToolRegistry.yuan(b.upper)}"
            else "超过 ${ToolRegistry.yuan(TaxTables.BUSINESS.brackets[i - 1].upper)} 至 ${ToolRegistry.yuan(b.upper)}"
            add(
                ResultRow(
                    "${ToolRegistry.percent(b.rate)} 档",
                    "$range ｜ 速算扣除 ${ToolRegistry.yuan(b.quickDeduction)}"
                )
            )
        }
        // A static policy note, placed after all three tables.
        add(ResultRow("政策有效期", "年终奖单独计税政策延续至 2027-12-31"))
        // The disclaimer is always the last row.
        add(ResultRow("免责声明", "测算结果仅供参考，实际以税务部门核算口径为准", RowStyle.CAPTION))
    }
}
