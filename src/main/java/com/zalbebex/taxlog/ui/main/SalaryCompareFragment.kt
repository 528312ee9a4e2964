/*
 * Shows a salary tax screen. Three sliders (monthly salary, social insurance, special deduction)
 * and a months-paid field all feed one refresh method. Depending on the selected segment, refresh
 * runs cumulative withholding, an annual settlement scaled by 12, or a year-end bonus comparison
 * through ComprehensiveIncomeCalculator. The result goes into a shared detail card, a composition
 * bar and the active result block. Salary, social insurance and months are written back to
 * CalcPrefs and read again when the tab is shown, while the special row mirrors CalcPrefs' monthly
 * deduction total through the quick chips and onResume. Every refresh also appends a history
 * record.
 */
package com.zalbebex.taxlog.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.HistoryRecord
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.tax.BonusInput
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.MergeChoice
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.SalaryInput
import com.zalbebex.taxlog.tax.SettlementInput
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.ui.bonus.AnnualBonusActivity
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import com.zalbebex.taxlog.ui.deduction.DeductionActivity
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import com.zalbebex.taxlog.ui.settlement.SettlementActivity
import com.zalbebex.taxlog.ui.widget.CompositionBarView
import com.zalbebex.taxlog.ui.widget.FormFieldView
import com.zalbebex.taxlog.ui.widget.SegmentedView
import com.zalbebex.taxlog.ui.widget.SliderInputRow
import com.zalbebex.taxlog.ui.widget.TabPromoCard
import kotlin.math.abs

/**
 * 工资对比页。
 *
 * 顶区：应发 / 实发 详情卡、月工资 / 社保 / 专项扣除滑条、已发月数、扣除项快捷 Chip、
 *  工资情景 Chip（下降20/10 / 不变 / 上涨10/20/30%）、应扣明细占比条。
 * 底区（按分段切换）：代扣代缴 / 年度汇算 / 年终奖 的计算结果。
 */
class SalaryCompareFragment : Fragment() {

    /**
     * The public keys let other code find records saved under TOOL_SALARY and read their params
     * map. The private keys name form fields, and KEY_MONTHS is also the saved-state bundle key.
     */
    companion object {
        /** 历史记录 tool 标识 */
        const val TOOL_SALARY = "home"

        /** 历史记录 params 中的键：月工资 / 社保 / 专项 / 已发月数 */
        const val HISTORY_KEY_SALARY = "salary"
        const val HISTORY_KEY_SOCIAL = "social"
        const val HISTORY_KEY_SPECIAL = "special"
        const val HISTORY_KEY_MONTHS = "months"

        private const val KEY_MONTHS = "months"
        /**
         * Tool id passed to CalculatorActivity.intent by both reverse-salary entries.
         */
        private const val TOOL_REVERSE = "reverse_salary"

        // 汇算表单字段 key
        private const val KEY_LABOR = "labor"
        private const val KEY_MANUSCRIPT = "manuscript"
        private const val KEY_ROYALTY = "royalty"
        private const val KEY_PREPAID = "prepaid"

        // 年终奖字段 key
        private const val KEY_BONUS = "bonus"
        /**
         * The bonus keys differ from the settlement keys. This matters because addField stores
         * every field in both maps under its key.
         */
        private const val KEY_OTHER = "other"
    }

    // —— 输入滑条 ——
    private lateinit var rowSalary: SliderInputRow
    private lateinit var rowSocial: SliderInputRow
    private lateinit var rowSpecial: SliderInputRow
    private lateinit var fieldMonths: FormFieldView

    // —— 情景 Chip ——
    private val scenarioChips = mutableListOf<TextView>()

    // 应扣明细占比条 + 扣除项摘要
    private lateinit var compositionBar: CompositionBarView
    private lateinit var deductionSummary: TextView

    // —— 结果分段控件 + 三个块 ——
    private lateinit var segmentMode: SegmentedView
    // 详情卡：应发 → 实发
    private lateinit var grossLabel: TextView
    private lateinit var grossAmount: TextView
    private lateinit var netLabel: TextView
    private lateinit var netAmount: TextView
    private lateinit var summaryView: TextView

    private lateinit var withholdBlock: View
    private lateinit var settleBlock: View
    private lateinit var bonusBlock: View

    private lateinit var withholdResults: LinearLayout
    private lateinit var settleForm: LinearLayout
    private lateinit var settleResults: LinearLayout
    private lateinit var bonusForm: LinearLayout
    private lateinit var bonusColumns: LinearLayout  // 两列容器
    private lateinit var bonusConclusion: TextView

    /**
     * Both maps receive every field that addField creates, so each one holds the four settlement
     * fields and the two bonus fields. Lookups by key still find the right field because all six
     * keys are distinct.
     */
    private val settleFields = mutableMapOf<String, FormFieldView>()
    private val bonusFields = mutableMapOf<String, FormFieldView>()

    /** 当前累计发薪月数 */
    private var monthsPaid = 12

    /** 月工资基准（选「不变」情景时恢复的值） */
    private var baselineSalary = 0.0

    /** 当前应用的情景系数（0 = 基准未调；驱动情景 Chip 选中态） */
    private var currentScenarioFactor = 0.0

    /**
     * Index set by the segmented control. refresh handles 0 and 1 explicitly and treats any other
     * value as the bonus mode.
     */
    private var modeIndex = 0 // 0 代扣代缴 / 1 年度汇算 / 2 年终奖

    /**
     * Inflates without attaching to the container. Every view reference is resolved later in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_salary_compare, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A tap on the promo card opens the deduction planner and leaves this screen's inputs
        // untouched.
        TabPromoCard.bind(view.findViewById(R.id.tab_promo_card),
            R.drawable.img_tab_promo_salary, R.string.tab_promo_paycheck_title,
            R.string.tab_promo_paycheck_subtitle) {
            startActivity(DeductionPlannerActivity.intent(requireContext()))
        }
        bindCompareCard(view)
        bindInputs(view, savedInstanceState)
        // Must follow bindInputs, because chip taps write to rowSpecial.
        buildDeductionChips(view)
        buildScenarios(view)
        bindSegment(view)
        bindBlocks(view)
        bindActions(view)
        // Must come last. refresh reads the sliders from bindInputs, the blocks from bindBlocks,
        // and compositionBar and deductionSummary, which are only assigned in bindActions. Calling
        // it earlier would throw on an uninitialized lateinit property.
        refresh()
    }

    /**
     * 从扣除项页返回时，SharedPreferences 可能已更新：
     * 按已保存的扣除项重绘快捷 Chip，把合计扣除回填到专项扣除行，并刷新结果以反映最新值。
     */
    override fun onResume() {
        super.onResume()
        buildDeductionChips(requireView())
        val total = CalcPrefs.loadDeductionMonthlyTotal()
        // The comparison skips a redundant refresh, and with it an extra history record, when the
        // total is unchanged. After the silent set, refresh is called explicitly.
        if (rowSpecial.value() != total) {
            rowSpecial.setValueSilent(total)
            refresh()
        }
    }

    /**
     * MainActivity hides and shows the tabs, so onResume does not run when this tab comes back.
     * Salary, social and months may have been changed meanwhile (preferences, history reuse): they
     * are read again from CalcPrefs. setValue on the months field runs its listener, which stores
     * monthsPaid and makes the one refresh.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) return
        rowSalary.setValueSilent(CalcPrefs.monthlySalary)
        rowSocial.setValueSilent(CalcPrefs.socialInsuranceMonthly)
        fieldMonths.setValue(CalcPrefs.monthsPaid.toDouble())
    }

    // =========================================================================
    // 绑定
    // =========================================================================

    /** 顶部对比大卡控件引用（值由 refresh 填充） */
    private fun bindCompareCard(view: View) {
        grossLabel = view.findViewById(R.id.tv_gross_label)
        grossAmount = view.findViewById(R.id.tv_gross_amount)
        netLabel = view.findViewById(R.id.tv_net_label)
        netAmount = view.findViewById(R.id.tv_net_amount)
        summaryView = view.findViewById(R.id.tv_summary)
    }

    private fun bindInputs(view: View, savedInstanceState: Bundle?) {
        rowSalary = view.findViewById(R.id.row_salary)
        rowSocial = view.findViewById(R.id.row_social)
        rowSpecial = view.findViewById(R.id.row_special)
        fieldMonths = view.findViewById(R.id.field_months)

        // A value in the bundle wins; otherwise the value comes from CalcPrefs. The same value
        // also becomes the field's max below.
        val savedMonths = savedInstanceState?.getInt(KEY_MONTHS, CalcPrefs.monthsPaid) ?: CalcPrefs.monthsPaid
        monthsPaid = savedMonths
        // The baseline is captured once, when the view is created. Later slider moves persist new
        // salaries but leave baselineSalary as loaded, so the unchanged-scenario chip returns to
        // this value.
        baselineSalary = CalcPrefs.monthlySalary
        val initialSpecial = CalcPrefs.loadDeductionMonthlyTotal()

        rowSalary.bind(R.string.cmp_field_salary, "元", baselineSalary, 100000.0, 100.0)
        rowSocial.bind(R.string.cmp_field_social, "元", CalcPrefs.socialInsuranceMonthly, 6000.0, 50.0)
        rowSpecial.bind(R.string.cmp_field_special, "元", initialSpecial, 6000.0, 50.0)

        // Salary and social changes are persisted before refresh.
        rowSalary.setOnValueChanged { v ->
            persistSalary(v)
            refresh()
        }
        rowSocial.setOnValueChanged { v ->
            persistSocial(v)
            refresh()
        }
        // Special-row edits only refresh and are not saved. A chip tap or onResume replaces the
        // value with CalcPrefs' deduction total.
        rowSpecial.setOnValueChanged { refresh() }

        fieldMonths.bind(
            FieldSpec(KEY_MONTHS, R.string.cmp_field_months, FieldType.INT, min = "0", max = savedMonths.toDouble(), suffix = "个月"),
            savedMonths.toDouble(),
        )
        fieldMonths.setOnValueChanged { v ->
            monthsPaid = v.toInt().coerceIn(1, 12)
            CalcPrefs.monthsPaid = monthsPaid
            refresh()
        }
    }

    /**
     * 工资情景 Chip：点 Chip 把月工资设为当前值 ×(1+factor)；「不变」恢复基准工资。
     */
    private fun buildScenarios(view: View) {
        // Rebuilds from scratch, clearing both the container and scenarioChips. This keeps chip
        // index i matched to entry i of the factor list in updateScenarioSelection.
        val container = view.findViewById<LinearLayout>(R.id.ll_scenarios)
        container.removeAllViews()
        scenarioChips.clear()
        val items = listOf(
            R.string.cmp_scenario_down20 to -0.20,
            R.string.cmp_scenario_down10 to -0.10,
            R.string.cmp_scenario_base to 0.0,
            R.string.cmp_scenario_up10 to 0.10,
            R.string.cmp_scenario_up20 to 0.20,
            R.string.cmp_scenario_up30 to 0.30,
        )
        // Chips are added in list order. The first has no start margin, so spacing appears only
        // between chips.
        items.forEachIndexed { i, (labelRes, factor) ->
            val tv = TextView(requireContext()).apply {
                setText(labelRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                gravity = Gravity.CENTER
                setPadding(dp(14), 0, dp(14), 0)
                background = ContextCompat.getDrawable(context, R.drawable.bg_scenario_chip)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(34)).apply {
                    if (i > 0) marginStart = dp(8)
                }
                setOnClickListener { applyScenario(factor) }
            }
            container.addView(tv)
            scenarioChips.add(tv)
        }
        // Restores the highlighted chip from currentScenarioFactor after the rebuild.
        updateScenarioSelection(currentScenarioFactor)
    }

    private fun updateScenarioSelection(factor: Double) {
        // Must list the same factors, in the same order, as buildScenarios. Selection uses exact
        // Double equality, which matches because applyScenario receives one of these same
        // literals. With the initial factor 0.0, the unchanged chip starts selected.
        val factors = listOf(-0.20, -0.10, 0.0, 0.10, 0.20, 0.30)
        scenarioChips.forEachIndexed { i, tv ->
            val selected = factors[i] == factor
            tv.isSelected = selected
            tv.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    if (selected) R.color.tag_text else R.color.text_secondary
                )
            )
        }
    }

    private fun bindSegment(view: View) {
        segmentMode = view.findViewById(R.id.segment_mode)
        // Starts on modeIndex, which a view rebuilt for the same fragment keeps (0 on a new
        // fragment). The callback stores the index, switches block visibility and
        // recomputes, so every mode switch also records a history entry.
        segmentMode.setItems(
            listOf(
                getString(R.string.cmp_mode_withhold),
                getString(R.string.cmp_mode_settle),
                getString(R.string.cmp_mode_bonus),
            ),
            modeIndex,
        ) { index ->
            modeIndex = index
            applyMode()
            refresh()
        }
    }

    private fun bindBlocks(view: View) {
        withholdBlock = view.findViewById(R.id.ll_withhold_block)
        settleBlock = view.findViewById(R.id.ll_settle_block)
        bonusBlock = view.findViewById(R.id.ll_bonus_block)
        applyMode()

        withholdResults = view.findViewById(R.id.ll_withhold_results)

        // 汇算表单
        settleForm = view.findViewById(R.id.ll_settle_form)
        settleResults = view.findViewById(R.id.ll_settle_results)
        // Each addField call also registers the field in settleFields and bonusFields and wires
        // its edits to refresh.
        addField(settleForm, KEY_LABOR, R.string.field_labor_income, 0.0)
        addField(settleForm, KEY_MANUSCRIPT, R.string.field_manuscript_income, 0.0)
        addField(settleForm, KEY_ROYALTY, R.string.field_royalty_income, 0.0)
        addField(settleForm, KEY_PREPAID, R.string.field_prepaid, 0.0)
        // The link appended after the fields opens the settlement screen with a bare Intent,
        // passing no values from this form.
        settleForm.addView(actionText(R.string.cmp_settle_detail) {
            startActivity(Intent(requireContext(), SettlementActivity::class.java))
        })

        // 年终奖表单
        bonusForm = view.findViewById(R.id.ll_bonus_form)
        bonusColumns = view.findViewById(R.id.bonus_columns)
        bonusConclusion = view.findViewById(R.id.tv_bonus_conclusion)
        addField(bonusForm, KEY_BONUS, R.string.field_bonus_amount, 36000.0)
        addField(bonusForm, KEY_OTHER, R.string.field_other_income, 0.0)
        bonusForm.addView(actionText(R.string.cmp_bonus_detail) {
            startActivity(Intent(requireContext(), AnnualBonusActivity::class.java))
        })
    }

    private fun bindActions(view: View) {
        // A plain dialog whose confirm button has a null listener, so it only dismisses.
        view.findViewById<View>(R.id.iv_help).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.cmp_help_title)
                .setMessage(R.string.cmp_help_text)
                .setPositiveButton(R.string.common_confirm, null)
                .show()
        }
        // 扣除项入口：整行 或「编辑」都跳扣除项明细页（返回时自动回填合计）。
        val openDeduction: (View) -> Unit = {
            startActivity(Intent(requireContext(), DeductionActivity::class.java))
        }
        // Returning from DeductionActivity runs onResume, which reloads the deduction total into
        // rowSpecial.
        view.findViewById<View>(R.id.ll_deduction_entry).setOnClickListener(openDeduction)
        view.findViewById<TextView>(R.id.tv_deduction_edit).setOnClickListener(openDeduction)
        // 倒推入口：整行 或「编辑」都跳倒推工资计算器。
        val openReverse = View.OnClickListener {
            startActivity(CalculatorActivity.intent(requireContext(), TOOL_REVERSE))
        }
        view.findViewById<View>(R.id.ll_reverse_entry).setOnClickListener(openReverse)
        view.findViewById<TextView>(R.id.tv_reverse_edit).setOnClickListener(openReverse)
        // 应扣明细占比条 + 扣除项摘要
        compositionBar = view.findViewById(R.id.bar_composition)
        deductionSummary = view.findViewById(R.id.tv_deduction_summary)
    }

    /**
     * 专项附加扣除快捷 Chip：子女教育、婴幼儿、首套房贷、城市租房（与房贷互斥）、赡养老人。
     * 点按切换对应开关并存回 CalcPrefs，随后回填专项扣除行、重绘 Chip 并刷新结果。
     */
    private fun buildDeductionChips(view: View) {
        val container = view.findViewById<LinearLayout>(R.id.ll_deduction_chips)
        renderDeductionChips(container)
    }

    private fun renderDeductionChips(container: LinearLayout) {
        container.removeAllViews()
        // Each chip's lambda closes over this snapshot d. The re-render after every tap reloads
        // it, so the next tap starts from the saved state.
        val d = CalcPrefs.loadDeductionInput()
        data class QuickChip(val label: String, val active: Boolean, val onTap: () -> Unit)
        val chips = listOf(
            QuickChip("子女教育 +2k", d.childCount > 0) {
                // The toggle sets the count to 0 or 1. A count of 2 saved elsewhere shows as
                // active and becomes 0 after one tap.
                CalcPrefs.saveDeductionInput(d.copy(childCount = if (d.childCount > 0) 0 else 1))
            },
            QuickChip("婴幼儿 +2k", d.infantCount > 0) {
                CalcPrefs.saveDeductionInput(d.copy(infantCount = if (d.infantCount > 0) 0 else 1))
            },
            QuickChip("首套房贷 +1k", d.housingLoanEnabled) {
                // Turning the loan on forces rent off, while turning it off leaves rent unchanged.
                // Through these chips both can be off, but never both on.
                val now = !d.housingLoanEnabled
                CalcPrefs.saveDeductionInput(d.copy(housingLoanEnabled = now, rentEnabled = if (now) false else d.rentEnabled))
            },
            QuickChip("城市租房 +1.5k", d.rentEnabled) {
                // Mirrors the loan chip: enabling rent clears the housing-loan flag.
                val now = !d.rentEnabled
                CalcPrefs.saveDeductionInput(d.copy(rentEnabled = now, housingLoanEnabled = if (now) false else d.housingLoanEnabled))
            },
            QuickChip("赡养老人 +3k", d.elderlyEnabled) {
                // Any tap, whether it turns the flag on or off, also sets elderlyConfirmed to
                // true.
                CalcPrefs.saveDeductionInput(d.copy(elderlyEnabled = !d.elderlyEnabled, elderlyConfirmed = true))
            },
        )
        // For example, 10 dp at density 2.75 is 27.5, which truncates to 27 px.
        val dp = resources.displayMetrics.density
        chips.forEach { chip ->
            val tv = TextView(requireContext()).apply {
                text = if (chip.active) "✓ ${chip.label}" else chip.label
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                setTextColor(ContextCompat.getColor(requireContext(),
                    if (chip.active) R.color.text_on_primary else R.color.text_primary))
                setBackgroundResource(if (chip.active) R.drawable.bg_btn_primary else R.drawable.bg_btn_secondary)
                setPadding((10 * dp).toInt(), (6 * dp).toInt(), (10 * dp).toInt(), (6 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { marginEnd = (8 * dp).toInt() }
                // The order is: save through onTap, copy the new monthly total into rowSpecial
                // silently, redraw the chips from the saved state, then make one explicit refresh.
                setOnClickListener {
                    chip.onTap()
                    rowSpecial.setValueSilent(CalcPrefs.loadDeductionMonthlyTotal())
                    renderDeductionChips(container)  // 重绘以反映新开关态
                    refresh()
                }
            }
            container.addView(tv)
        }
    }

    // =========================================================================
    // 联动
    // =========================================================================

    /** 选某个情景 Chip：把月工资设为当前值按该系数折算（0 = 恢复基准工资）。 */
    private fun applyScenario(factor: Double) {
        // Scales the current slider value, not the baseline, so repeated taps compound. For
        // example, 10000 at +10% gives 11000, and +10% again gives 12100. Only the 0.0 chip
        // returns to baselineSalary.
        val newSalary = if (factor == 0.0) baselineSalary
        else Money.round(rowSalary.value() * (1.0 + factor))
        // This is the only place the factor is written, so the highlighted chip always reflects
        // the last scenario tapped.
        currentScenarioFactor = factor
        updateScenarioSelection(factor)
        rowSalary.setValueSilent(newSalary)
        persistSalary(newSalary)
        refresh()
    }

    private fun applyMode() {
        // Exactly one block is visible for indices 0 to 2. These flags change only here, first
        // when bindBlocks shows the block of the current modeIndex.
        withholdBlock.visibility = if (modeIndex == 0) View.VISIBLE else View.GONE
        settleBlock.visibility = if (modeIndex == 1) View.VISIBLE else View.GONE
        bonusBlock.visibility = if (modeIndex == 2) View.VISIBLE else View.GONE
    }

    /**
     * Central recompute that every listener, chip, segment change and onResume path ends in. It
     * fills the active mode's views, then the deduction summary, then appends a history record.
     */
    private fun refresh() {
        val salary = rowSalary.value()
        val social = rowSocial.value()
        val special = rowSpecial.value()
        when (modeIndex) {
            0 -> refreshWithhold(salary, social, special)
            1 -> refreshSettle(salary, social, special)
            else -> refreshBonus(salary, social, special)
        }
        refreshDeductionSummary()
        saveToHistory()
    }

    /**
     * 代扣代缴：
     *  - 详情卡 → 应发=月工资 / 实发
     *  - 占比条 → 个税 / 社保 / 专项 / 实发
     *  - 底区 4 项：本月个税、累计个税、实际税率、速算扣除数
     */
    private fun refreshWithhold(salary: Double, social: Double, special: Double) {
        // Monthly figures plus monthsPaid go in. The result supplies this month's tax, cumulative
        // tax, effective rate, bracket and net income used below.
        val r = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(salary, monthsPaid, social, special)
        )

        ResultRenderer.render(
            withholdResults,
            listOf(
                ResultRow(getString(R.string.cmp_row_tax_month), fmt(r.taxThisMonth), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.cmp_row_tax_cum), fmt(r.taxCumulative)),
                ResultRow(getString(R.string.cmp_row_effective), percent(r.effectiveRate)),
                ResultRow(getString(R.string.cmp_row_quick), fmt(r.bracket.quickDeduction)),
            )
        )

        // 详情卡：月口径 应发 → 实发
        grossLabel.setText(R.string.cmp_label_gross)
        netLabel.setText(R.string.cmp_label_net)
        grossAmount.setText(fmt(salary))
        netAmount.setText(fmt(r.netIncome))
        // The summary rate is this month's tax over gross, with a zero-salary guard. For example,
        // salary 20000 and tax 1000 give 0.05, shown as 5.0%.
        summaryView.setText(getString(R.string.cmp_summary, percent(if (salary > 0) r.taxThisMonth / salary else 0.0), fmt(r.netIncome)))

        // 应扣明细占比条：个税 + 社保 + 专项附加扣除 + 实发
        compositionBar.setSegments(
            listOf(
                CompositionBarView.Segment(getString(R.string.cmp_bar_tax), r.taxThisMonth, R.color.chart_tax),
                CompositionBarView.Segment(getString(R.string.cmp_bar_social), social, R.color.chart_social),
                CompositionBarView.Segment(getString(R.string.cmp_bar_special), special, R.color.chart_special),
                CompositionBarView.Segment(getString(R.string.cmp_bar_net), r.netIncome, R.color.chart_net),
            ),
        )
    }

    /** 年度汇算：按月工资 ×12 折算全年，底区 5 项 + 退税/补税。 */
    private fun refreshSettle(salary: Double, social: Double, special: Double) {
        // Annualises with a fixed 12, whatever monthsPaid is. A 10000 salary and 2000 social
        // insurance become 120000 and 24000.
        val months = 12.0
        val annualSalary = salary * months
        val annualSocial = social * months
        val annualSpecial = special * months
        // Each extra-income field falls back to 0.0 if its key is missing from the map.
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                annualSalary = annualSalary,
                laborIncome = settleFields[KEY_LABOR]?.value() ?: 0.0,
                manuscriptIncome = settleFields[KEY_MANUSCRIPT]?.value() ?: 0.0,
                royaltyIncome = settleFields[KEY_ROYALTY]?.value() ?: 0.0,
                socialInsurance = annualSocial,
                specialDeduction = annualSpecial,
                prepaidTax = prepaidTaxOf(),
            )
        )
        // The same value already passed to the calculator, shown here as its own row.
        val prepaid = prepaidTaxOf()
        val rows = ArrayList<ResultRow>()
        rows += ResultRow(getString(R.string.cmp_row_settle_income), fmt(r.totalIncome))
        rows += ResultRow(getString(R.string.cmp_row_settle_deduction), fmt(r.deductions))
        rows += ResultRow(getString(R.string.cmp_row_settle_taxable), fmt(r.taxableIncome), RowStyle.HIGHLIGHT)
        rows += ResultRow(getString(R.string.cmp_row_settle_rate), percent(r.bracket.rate))
        rows += ResultRow(getString(R.string.cmp_row_settle_prepaid), fmt(prepaid))
        // A positive refund takes precedence. Otherwise a positive additional tax adds a pay row,
        // and when both are zero neither row appears.
        if (r.refund > 0.0) {
            rows += ResultRow(getString(R.string.cmp_row_refund), fmt(r.refund), RowStyle.POSITIVE)
        } else if (r.additionalTax > 0.0) {
            rows += ResultRow(getString(R.string.cmp_row_pay), fmt(r.additionalTax), RowStyle.NEGATIVE)
        }
        ResultRenderer.render(settleResults, rows)

        // 详情卡：年口径 收入 → 实发（收入 − 社保 − 应纳税额，不低于 0）
        val annualNet = Money.round(r.totalIncome - annualSocial - r.taxPayable).coerceAtLeast(0.0)
        grossLabel.setText(R.string.cmp_label_gross_annual)
        netLabel.setText(R.string.cmp_label_net_annual)
        grossAmount.setText(fmt(r.totalIncome))
        // For example, income 120000, social 24000 and tax 900 give a net of 95100.
        netAmount.setText(fmt(annualNet))
        // Here the rate is the annual tax payable over total income, guarded against zero income.
        summaryView.setText(getString(R.string.cmp_summary, percent(if (r.totalIncome > 0) r.taxPayable / r.totalIncome else 0.0), fmt(annualNet)))

        // 应扣明细占比条：年应纳税额 + 年社保 + 年专项 + 实发
        compositionBar.setSegments(
            listOf(
                CompositionBarView.Segment(getString(R.string.cmp_bar_tax), r.taxPayable, R.color.chart_tax),
                CompositionBarView.Segment(getString(R.string.cmp_bar_social), annualSocial, R.color.chart_social),
                CompositionBarView.Segment(getString(R.string.cmp_bar_special), annualSpecial, R.color.chart_special),
                CompositionBarView.Segment(getString(R.string.cmp_bar_net), annualNet, R.color.chart_net),
            ),
        )
    }

    /** 年终奖：两列对比（单独计税 / 并入综合）+ 结论。 */
    private fun refreshBonus(salary: Double, social: Double, special: Double) {
        // Both bonus inputs default to 0.0. Social and special are annualised with a factor of 12,
        // as in the settlement mode.
        val bonus = bonusFields[KEY_BONUS]?.value() ?: 0.0
        val other = bonusFields[KEY_OTHER]?.value() ?: 0.0
        val r = ComprehensiveIncomeCalculator.compareAnnualBonus(
            BonusInput(bonus, other, social * 12.0, special * 12.0)
        )

        bonusColumns.findViewById<TextView>(R.id.tv_col_a_title).setText(R.string.cmp_row_bonus_standalone)
        bonusColumns.findViewById<TextView>(R.id.tv_col_b_title).setText(R.string.cmp_row_bonus_merged)
        fillCompareRows(
            bonusColumns.findViewById(R.id.rows_container),
            listOf(
                getString(R.string.cmp_col_tax) to (fmt(r.standaloneTax) to fmt(r.mergedTax)),
                getString(R.string.cmp_col_net) to (fmt(r.standaloneNet) to fmt(r.mergedNet)),
            ),
        )

        // 结论：推荐方式 + 两者差额
        val diff = abs(r.mergedMinusStandalone)
        // A tip naming the method and the gap appears only when the gap is positive. A zero gap,
        // or any other recommendation value, shows the same-result message.
        val tip = when {
            r.recommended == MergeChoice.STANDALONE && diff > 0.0 ->
                getString(R.string.cmp_row_bonus_tip, getString(R.string.cmp_row_bonus_standalone), fmt(diff))
            r.recommended == MergeChoice.MERGED && diff > 0.0 ->
                getString(R.string.cmp_row_bonus_tip, getString(R.string.cmp_row_bonus_merged), fmt(diff))
            else -> getString(R.string.cmp_row_bonus_same)
        }
        bonusConclusion.setText(tip)

        // 详情卡（推荐口径）：年终奖 → 实发
        val net = if (r.recommended == MergeChoice.STANDALONE) r.standaloneNet else r.mergedNet
        // The card follows the recommendation: STANDALONE uses standaloneNet, and anything else
        // uses mergedNet. The tax share is (bonus − net) / bonus, so 36000 with a net of 34920
        // gives 0.03.
        grossLabel.setText(R.string.cmp_label_gross_bonus)
        netLabel.setText(R.string.cmp_label_net_bonus)
        grossAmount.setText(fmt(bonus))
        netAmount.setText(fmt(net))
        summaryView.setText(getString(R.string.cmp_summary, percent(if (bonus > 0) (bonus - net) / bonus else 0.0), fmt(net)))

        // 年终奖占比条只分 税 / 实发 两段
        compositionBar.setSegments(
            listOf(
                CompositionBarView.Segment(getString(R.string.cmp_bar_tax), bonus - net, R.color.chart_tax),
                CompositionBarView.Segment(getString(R.string.cmp_bar_net), net, R.color.chart_net),
            ),
        )
    }

    /** 占比条下的扣除项摘要：从 CalcPrefs 读每月扣除合计。 */
    private fun refreshDeductionSummary() {
        // Reads the total fresh from CalcPrefs rather than from rowSpecial. A total of zero or
        // less shows the empty-state text.
        val total = CalcPrefs.loadDeductionMonthlyTotal()
        deductionSummary.text = if (total > 0) {
            getString(R.string.cmp_deduction_summary, Money.format(total))
        } else {
            getString(R.string.cmp_deduction_empty)
        }
    }

    /** 把「标签 → (单独, 并入)」填进一个每行三列（标签 / 单独 / 并入）的容器。 */
    private fun fillCompareRows(container: LinearLayout, rows: List<Pair<String, Pair<String, String>>>) {
        // Clears first so repeated refreshes do not stack rows. A divider goes before every row
        // except the first.
        container.removeAllViews()
        rows.forEachIndexed { i, (label, cols) ->
            if (i > 0) container.addView(divider())
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
            }
            row.addView(TextView(requireContext()).apply {
                text = label
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                // Weight 1 makes the label column take the spare width, pushing both value columns
                // to the end. Only the second value column gets a 12 dp start margin.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            row.addView(TextView(requireContext()).apply {
                text = cols.first
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                gravity = Gravity.END
            })
            row.addView(TextView(requireContext()).apply {
                text = cols.second
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = dp(12) }
            })
            container.addView(row)
        }
    }

    private fun divider(): View = View(requireContext()).apply {
        setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
        // The height is 1 pixel, not 1 dp.
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
    }

    // =========================================================================
    // 动态表单字段 / 文字链
    // =========================================================================

    private fun addField(container: LinearLayout, key: String, labelRes: Int, initial: Double): FormFieldView {
        // The spec's max equals the initial value. The field is registered under its key in both
        // maps, and every edit triggers a full refresh.
        val field = FormFieldView(requireContext())
        field.bind(
            FieldSpec(key = key, labelRes = labelRes, type = FieldType.AMOUNT, max = initial),
            initial,
        )
        field.setOnValueChanged { refresh() }
        container.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        settleFields[key] = field
        bonusFields[key] = field
        return field
    }

    /**
     * A right-aligned text link. textSize is set after the text appearance, so 13 sp overrides the
     * appearance's size.
     */
    private fun actionText(labelRes: Int, onClick: () -> Unit): TextView = TextView(requireContext()).apply {
        setText(labelRes)
        setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        setTextColor(ContextCompat.getColor(context, R.color.btn_text_text))
        textSize = 13f
        gravity = Gravity.END
        setPadding(0, dp(8), 0, dp(8))
        setOnClickListener { onClick() }
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    // =========================================================================
    // 持久化 / 历史
    // =========================================================================

    private fun persistSalary(v: Double) {
        // bindInputs reads this value back as the initial slider value and the baseline the next
        // time the view is created.
        CalcPrefs.monthlySalary = v
    }

    private fun persistSocial(v: Double) {
        CalcPrefs.socialInsuranceMonthly = v
    }

    /** 已预缴税额（汇算表单「已预缴」字段）。 */
    private fun prepaidTaxOf(): Double = settleFields[KEY_PREPAID]?.value() ?: 0.0

    /**
     * Runs on every refresh, so each slider step, chip tap or mode switch adds a record. In every
     * mode the summary is the monthly withholding tax and net of the inputs the params hold, so
     * reusing the record gives the same figures. The params hold the raw inputs under the public
     * HISTORY_KEY_* names, with months stored as a Double.
     */
    private fun saveToHistory() {
        val salary = rowSalary.value()
        val social = rowSocial.value()
        val special = rowSpecial.value()
        val withheld = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(salary, monthsPaid, social, special)
        )
        HistoryStore.add(
            HistoryRecord(
                toolId = TOOL_SALARY,
                title = getString(R.string.cmp_title),
                summary = getString(R.string.cmp_summary, percent(if (salary > 0) withheld.taxThisMonth / salary else 0.0), fmt(withheld.netIncome)),
                timestamp = System.currentTimeMillis(),
                // params：本次输入（月工资 / 社保 / 专项 / 已发月数）
                params = linkedMapOf(
                    HISTORY_KEY_SALARY to salary,
                    HISTORY_KEY_SOCIAL to social,
                    HISTORY_KEY_SPECIAL to special,
                    HISTORY_KEY_MONTHS to monthsPaid.toDouble(),
                ),
            )
        )
    }

    /**
     * Prefixes the yuan sign to Money.format's output.
     */
    private fun fmt(v: Double): String = "¥" + Money.format(v)
    /**
     * Multiplies by 100 and rounds to give a percentage with up to two decimals. For example,
     * 0.031234 becomes 3.1234, then 3.12%.
     */
    private fun percent(rate: Double): String = "${Money.round(rate * 100)}%"
    /**
     * Truncates toward zero: 14 dp at density 2.75 is 38.5, which gives 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
}
