/*
 * Builds the fixed-burden screen's calculators and recomputes every section whenever any input
 * changes. onViewCreated binds the views and builds the forms; each addField registers a
 * FormFieldView in the shared fields map and hooks its change callback to refresh. refresh reads
 * values back from that map, falling back to CalcPrefs or fixed defaults when a key is absent. The
 * loan, social and car refreshers each return a monthly amount, and refreshSummary adds them up
 * according to three checkbox rows whose state is persisted in CalcPrefs. Loan sub-tabs rebuild
 * only the loan form, so loanType, loanMode and rateAlgo must be set before buildLoanForm and
 * refresh run.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.DepositCalculator
import com.zalbebex.taxlog.tax.DepositInput
import com.zalbebex.taxlog.tax.FundWithdrawalScenario
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.MortgageCalculator
import com.zalbebex.taxlog.tax.MortgageInput
import com.zalbebex.taxlog.tax.MortgageResult
import com.zalbebex.taxlog.tax.ProvidentFundCalculator
import com.zalbebex.taxlog.tax.ProvidentFundInput
import com.zalbebex.taxlog.tax.RateAlgorithm
import com.zalbebex.taxlog.tax.RepaymentMethod
import com.zalbebex.taxlog.tax.RetirementAgeCalculator
import com.zalbebex.taxlog.tax.SalaryInput
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator
import com.zalbebex.taxlog.tax.WorkerCategory
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.tool.SelectOption
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import com.zalbebex.taxlog.ui.mortgage.MortgageDetailActivity
import com.zalbebex.taxlog.ui.widget.BurdenGaugeView
import com.zalbebex.taxlog.ui.widget.CheckableRowView
import com.zalbebex.taxlog.ui.widget.FormFieldView
import com.zalbebex.taxlog.ui.widget.SegmentedView
import com.zalbebex.taxlog.ui.widget.SelectDialog
import com.zalbebex.taxlog.ui.widget.TabPromoCard

/**
 * 「固定负担」页（对应 `fragment_fixed_burden.xml`）。
 *
 * 汇集房贷（商贷/公积金/组合贷款）、社保/公积金、车贷、定期存款、公积金提取、
 * 城市对比与退休年龄/待遇测算，采用「分类小 tab + 统一 FormFieldView 表单 +
 * ResultRenderer 结果区」的标准组装；任一字段变化都会整体刷新各分区。
 * 顶部负担汇总看板按勾选项对月负担求和，并给出占净收入比与 [BurdenGaugeView]。
 */
class FixedBurdenFragment : Fragment() {

    /** 字段 key → 控件；刷新时统一读值。 */
    private val fields = mutableMapOf<String, FormFieldView>()

    // 分类 tab
    private lateinit var segmentBurden: SegmentedView
    /**
     * Category blocks switched by segmentBurden: index 0 to 3 shows exactly one of loan, social,
     * car and fund, and the others become GONE.
     */
    private lateinit var loanBlock: View
    private lateinit var socialBlock: View
    private lateinit var carBlock: View
    private lateinit var fundBlock: View

    // 贷款
    private lateinit var segmentLoanType: SegmentedView
    private lateinit var segmentLoanMode: SegmentedView
    private lateinit var segmentRateAlgo: SegmentedView
    private lateinit var llLoanForm: LinearLayout
    private lateinit var tvRateAlgoLabel: TextView
    private lateinit var tvLoanRateNote: TextView
    private lateinit var loanColumns: LinearLayout
    private lateinit var tvLoanConclusion: TextView
    private lateinit var tvLoanSchedule: TextView
    /**
     * Assigned directly from the segment index in bindSegments, so the segment items must stay in
     * the order commercial, fund, combined to match the LOAN_TYPE_* constants.
     */
    private var loanType = LOAN_TYPE_COMMERCIAL   // 0 商贷 1 公积金 2 组合
    private var loanMode = 0                      // 0 按金额 1 按房价
    private var rateAlgo = 0                      // 0 LPR 1 折扣 2 基点

    // 社保 / 车 / 存款 / 公积金 / 城市 / 退休
    private lateinit var llSocialForm: LinearLayout
    private lateinit var llSocialResults: LinearLayout
    private lateinit var llCarForm: LinearLayout
    private lateinit var llCarResults: LinearLayout
    private lateinit var llDepositForm: LinearLayout
    private lateinit var llDepositResults: LinearLayout
    private lateinit var llFundForm: LinearLayout
    private lateinit var llFundResults: LinearLayout
    private lateinit var tvCityA: TextView
    private lateinit var tvCityB: TextView
    private lateinit var cityColumns: LinearLayout
    private lateinit var tvCityConclusion: TextView
    private lateinit var llRetireWhenForm: LinearLayout
    private lateinit var llRetireWhenResults: LinearLayout
    private lateinit var llRetirePensionForm: LinearLayout
    private lateinit var llRetirePensionResults: LinearLayout

    /**
     * Indices into SocialInsuranceCalculator.PROFILES for the two compared cities. They are set
     * from saved city names in buildCityCompare, changed only by pickCity, and bounds-checked
     * again in refreshCityCompare.
     */
    internal var cityAIndex = 0
    internal var cityBIndex = 1

    // 负担汇总
    private lateinit var burdenGauge: BurdenGaugeView
    private lateinit var tvBurdenTotal: TextView
    private lateinit var tvBurdenDesc: TextView
    private lateinit var tvBurdenRatio: TextView
    private lateinit var rowPickLoan: CheckableRowView
    private lateinit var rowPickSocial: CheckableRowView
    private lateinit var rowPickCar: CheckableRowView

    /**
     * Inflates without attaching (false), because the fragment container adds the returned view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_fixed_burden, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // 顶部运营卡。
        TabPromoCard.bind(
            view.findViewById(R.id.tab_promo_card),
            R.drawable.img_tab_promo_burden,
            R.string.tab_promo_health_title,
            R.string.tab_promo_health_subtitle,
        )
        // bindSummary must run before refresh because refreshSummary writes to the gauge and
        // summary views. bindSegments must run before buildLoanForm because it assigns llLoanForm
        // and the rate-algorithm views that the loan form touches.
        bindSummary(view)
        bindSegments(view)
        buildLoanForm(view)
        buildSocialForm(view)
        buildCarForms(view)
        buildFundForm(view)
        buildCityCompare(view)
        buildRetirementForms(view)
        // One full refresh after every form exists. From here on, each field change, sub-tab
        // change, checkbox toggle or city pick re-runs all sections.
        refresh()
    }

    /**
     * MainActivity hides and shows the tabs, so onResume does not run when this tab comes back;
     * the ratio reads the salary tab's saved inputs, which may have changed meanwhile.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refresh()
    }

    // ------------------------------------------------------------------
    // 绑定
    // ------------------------------------------------------------------

    private fun bindSummary(view: View) {
        burdenGauge = view.findViewById(R.id.burden_gauge)
        tvBurdenTotal = view.findViewById(R.id.tv_burden_total)
        tvBurdenDesc = view.findViewById(R.id.tv_burden_desc)
        tvBurdenRatio = view.findViewById(R.id.tv_burden_ratio)
        rowPickLoan = view.findViewById(R.id.row_pick_loan)
        rowPickSocial = view.findViewById(R.id.row_pick_social)
        rowPickCar = view.findViewById(R.id.row_pick_car)

        rowPickLoan.setLabel(getString(R.string.burden_pick_loan))
        rowPickSocial.setLabel(getString(R.string.burden_pick_social))
        rowPickCar.setLabel(getString(R.string.burden_pick_car))
        // Saved states are applied before setOnCheckedChanged registers any listener, so restoring
        // them writes nothing back to CalcPrefs and triggers no refresh while other views are
        // still uninitialised.
        rowPickLoan.setCheckedSilently(CalcPrefs.isLoanIncluded)
        rowPickSocial.setCheckedSilently(CalcPrefs.isSocialIncluded)
        rowPickCar.setCheckedSilently(CalcPrefs.isCarIncluded)
        // Each toggle persists the choice first and then refreshes, because refreshSummary reads
        // the inclusion flags from CalcPrefs rather than from the rows.
        rowPickLoan.onCheckedChanged = { CalcPrefs.isLoanIncluded = it; refresh() }
        rowPickSocial.onCheckedChanged = { CalcPrefs.isSocialIncluded = it; refresh() }
        rowPickCar.onCheckedChanged = { CalcPrefs.isCarIncluded = it; refresh() }
    }

    private fun bindSegments(view: View) {
        segmentBurden = view.findViewById(R.id.segment_burden)
        loanBlock = view.findViewById(R.id.ll_loan_block)
        socialBlock = view.findViewById(R.id.ll_social_block)
        carBlock = view.findViewById(R.id.ll_car_block)
        fundBlock = view.findViewById(R.id.ll_fund_block)

        // The initial selection 0 matches the loan block. The callback only toggles visibility and
        // does not refresh, since every block's results are already kept current.
        segmentBurden.setItems(
            listOf(
                getString(R.string.burden_tab_loan),
                getString(R.string.burden_tab_social),
                getString(R.string.burden_tab_car),
                getString(R.string.burden_tab_fund),
            ),
            0,
        ) { index ->
            loanBlock.visibility = if (index == 0) View.VISIBLE else View.GONE
            socialBlock.visibility = if (index == 1) View.VISIBLE else View.GONE
            carBlock.visibility = if (index == 2) View.VISIBLE else View.GONE
            fundBlock.visibility = if (index == 3) View.VISIBLE else View.GONE
        }

        // 贷款子 tab
        segmentLoanType = view.findViewById(R.id.segment_loan_type)
        segmentLoanMode = view.findViewById(R.id.segment_loan_mode)
        segmentRateAlgo = view.findViewById(R.id.segment_rate_algo)
        llLoanForm = view.findViewById(R.id.ll_loan_form)
        tvRateAlgoLabel = view.findViewById(R.id.tv_rate_algo_label)
        tvLoanRateNote = view.findViewById(R.id.tv_loan_rate_note)
        loanColumns = view.findViewById(R.id.loan_columns)
        tvLoanConclusion = view.findViewById(R.id.tv_loan_conclusion)
        tvLoanSchedule = view.findViewById(R.id.tv_loan_schedule)

        // Each loan sub-tab stores its index, rebuilds the loan form for the new combination of
        // fields, then refreshes so the results read the rebuilt fields.
        segmentLoanType.setItems(
            listOf(
                getString(R.string.burden_type_commercial),
                getString(R.string.burden_type_fund),
                getString(R.string.burden_type_combined),
            ),
            0,
        ) { index -> loanType = index; buildLoanForm(requireView()); refresh() }

        segmentLoanMode.setItems(
            listOf(
                getString(R.string.burden_mode_amount),
                getString(R.string.burden_mode_house),
            ),
            0,
        ) { index -> loanMode = index; buildLoanForm(requireView()); refresh() }

        segmentRateAlgo.setItems(
            listOf(
                getString(R.string.burden_algo_lpr),
                getString(R.string.burden_algo_discount),
                getString(R.string.burden_algo_spread),
            ),
            0,
        ) { index -> rateAlgo = index; buildLoanForm(requireView()); refresh() }

        // Opens the repayment detail with the same MortgageInput the comparison uses; the click
        // does nothing when no input is returned.
        tvLoanSchedule.setOnClickListener {
            val input = currentMortgageInput() ?: return@setOnClickListener
            startActivity(
                MortgageDetailActivity.intent(
                    requireContext(), input, true,
                ),
            )
        }
    }

    // ------------------------------------------------------------------
    // 表单构建
    // ------------------------------------------------------------------

    private fun buildLoanForm(root: View) {
        // Removing the loan_ keys together with the views means currentMortgageInput only reads
        // values from fields that are currently shown. filter produces a separate list, so
        // removing entries while iterating it does not modify the collection being looped over.
        llLoanForm.removeAllViews()
        fields.keys.filter { it.startsWith("loan_") }.forEach { fields.remove(it) }

        // The rate-algorithm selector is hidden for the fund-only type, because
        // currentMortgageInput fixes that type's rate at 2.85 and ignores rateAlgo.
        val showRateAlgo = loanType != LOAN_TYPE_FUND
        tvRateAlgoLabel.visibility = if (showRateAlgo) View.VISIBLE else View.GONE
        segmentRateAlgo.visibility = if (showRateAlgo) View.VISIBLE else View.GONE

        // Mode 0 asks for the loan amount directly. Mode 1 asks for price, area and down-payment
        // ratio, from which MortgageCalculator.loanFromHousePrice derives the amount. Each field
        // built from CalcPrefs writes its value back before refresh, so a rebuild keeps it.
        if (loanMode == 0) {
            addField(llLoanForm, "loan_amount", R.string.burden_field_loan_amount,
                FieldType.AMOUNT, CalcPrefs.loanAmount, "元",
                save = { CalcPrefs.loanAmount = it })
        } else {
            addField(llLoanForm, "loan_house_price", R.string.burden_field_house_price,
                FieldType.AMOUNT, CalcPrefs.housePrice, "元",
                save = { CalcPrefs.housePrice = it })
            addField(llLoanForm, "loan_area", R.string.burden_field_area,
                FieldType.AMOUNT, CalcPrefs.houseArea, "㎡",
                save = { CalcPrefs.houseArea = it })
            addField(llLoanForm, "loan_down_payment", R.string.burden_field_down_payment,
                FieldType.PERCENT, CalcPrefs.downPaymentRatio, "%",
                save = { CalcPrefs.downPaymentRatio = it })
        }
        // Only the combined type has a separate fund portion and fund rate; the fund rate field
        // defaults to 2.85.
        if (loanType == LOAN_TYPE_COMBINED) {
            addField(llLoanForm, "loan_fund_amount", R.string.burden_field_fund_amount,
                FieldType.AMOUNT, CalcPrefs.fundAmount, "元",
                save = { CalcPrefs.fundAmount = it })
            addField(llLoanForm, "loan_fund_rate", R.string.burden_field_fund_rate,
                FieldType.PERCENT, 2.85, "%")
        }
        // The extra parameter appears only for discount (default 9.0) or spread (default 50.0).
        // With plain LPR no loan_rate_param key exists, and currentMortgageInput reads 0.0.
        if (showRateAlgo && rateAlgo != 0) {
            addField(llLoanForm, "loan_rate_param", R.string.burden_field_rate_param,
                FieldType.AMOUNT, if (rateAlgo == 1) 9.0 else 50.0, "")
                .setHint(
                    getString(
                        if (rateAlgo == 1) R.string.burden_param_discount_hint
                        else R.string.burden_param_spread_hint,
                    ),
                )
        }
        // Years and first-payment month are entered as integers here and clamped later in
        // currentMortgageInput to 1..30 and 0..12.
        addField(llLoanForm, "loan_years", R.string.burden_field_years,
            FieldType.INT, CalcPrefs.loanYears.toDouble(), "年",
            save = { CalcPrefs.loanYears = it.toInt() })
        addField(llLoanForm, "loan_first_month", R.string.burden_field_first_month,
            FieldType.INT, CalcPrefs.firstPaymentMonth.toDouble(), "月",
            save = { CalcPrefs.firstPaymentMonth = it.toInt() })
    }

    private fun buildSocialForm(root: View) {
        llSocialForm = root.findViewById(R.id.ll_social_form)
        llSocialResults = root.findViewById(R.id.ll_social_results)

        addField(llSocialForm, "social_salary", R.string.field_monthly_salary,
            FieldType.AMOUNT, CalcPrefs.monthlySalary, "元")
        // indexOfFirst returns -1 when the saved city name is not in PROFILES; coerceAtLeast(0)
        // then falls back to the first profile.
        val cityIndex = SocialInsuranceCalculator.PROFILES.indexOfFirst {
            it.cityName == CalcPrefs.cityName
        }.coerceAtLeast(0)
        // Option values are the profile indices as doubles, so refreshSocial can turn the field
        // value back into a PROFILES index with toInt.
        addField(llSocialForm, "social_city", R.string.field_city,
            FieldType.SELECT, cityIndex.toDouble(), "",
            options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p ->
                SelectOption(i.toDouble(), p.cityName)
            })
        // CalcPrefs holds the rate as a fraction and the field shows it as a percent, so 0.12
        // appears as 12; refreshSocial divides by 100 again.
        addField(llSocialForm, "social_fund_rate", R.string.field_fund_rate,
            FieldType.PERCENT, CalcPrefs.housingFundRate * 100.0, "%")
    }

    private fun buildCarForms(root: View) {
        llCarForm = root.findViewById(R.id.ll_car_form)
        llCarResults = root.findViewById(R.id.ll_car_results)
        llDepositForm = root.findViewById(R.id.ll_deposit_form)
        llDepositResults = root.findViewById(R.id.ll_deposit_results)

        // Car and deposit fields start from fixed literal defaults rather than CalcPrefs, so their
        // inputs are not restored from saved values.
        addField(llCarForm, "car_amount", R.string.field_car_loan_amount,
            FieldType.AMOUNT, 100000.0, "元")
        addField(llCarForm, "car_rate", R.string.field_car_loan_rate,
            FieldType.PERCENT, 3.5, "%")
        addField(llCarForm, "car_months", R.string.field_car_loan_months,
            FieldType.INT, 36.0, "个月")
        addField(llDepositForm, "deposit_principal", R.string.field_deposit_principal,
            FieldType.AMOUNT, 100000.0, "元")
        addField(llDepositForm, "deposit_rate", R.string.field_deposit_rate,
            FieldType.PERCENT, 2.6, "%")
        addField(llDepositForm, "deposit_months", R.string.field_deposit_months,
            FieldType.INT, 12.0, "个月")
        // Select value 0.0 means simple interest and 1.0 means monthly compounding; refreshDeposit
        // treats only 1 as compound.
        addField(llDepositForm, "deposit_compound", R.string.field_deposit_compound,
            FieldType.SELECT, 0.0, "", options = listOf(
                SelectOption(0.0, "单利（到期一次性还本付息）"),
                SelectOption(1.0, "按月复利"),
            ))
    }

    private fun buildFundForm(root: View) {
        llFundForm = root.findViewById(R.id.ll_fund_form)
        llFundResults = root.findViewById(R.id.ll_fund_results)

        addField(llFundForm, "fund_balance", R.string.field_fund_balance,
            FieldType.AMOUNT, 50000.0, "元")
        addField(llFundForm, "fund_monthly", R.string.field_fund_monthly,
            FieldType.AMOUNT, 2000.0, "元")
        val cityIndex = SocialInsuranceCalculator.PROFILES.indexOfFirst {
            it.cityName == CalcPrefs.cityName
        }.coerceAtLeast(0)
        addField(llFundForm, "fund_city", R.string.field_city,
            FieldType.SELECT, cityIndex.toDouble(), "",
            options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p ->
                SelectOption(i.toDouble(), p.cityName)
            })
        // Scenario options follow FundWithdrawalScenario declaration order, and refreshFund maps
        // the chosen index back through values().
        addField(llFundForm, "fund_scenario", R.string.field_fund_scenario,
            FieldType.SELECT, 0.0, "", options = FundWithdrawalScenario.values()
                .mapIndexed { i, s -> SelectOption(i.toDouble(), s.displayName) })
    }

    private fun buildCityCompare(root: View) {
        tvCityA = root.findViewById(R.id.tv_city_a)
        tvCityB = root.findViewById(R.id.tv_city_b)
        cityColumns = root.findViewById(R.id.city_columns)
        tvCityConclusion = root.findViewById(R.id.tv_city_conclusion)
        // Both compare cities start from saved names. An unknown name falls back to index 0, so
        // both sides can start on the first profile.
        cityAIndex = SocialInsuranceCalculator.PROFILES.indexOfFirst {
            it.cityName == CalcPrefs.cityName
        }.coerceAtLeast(0)
        cityBIndex = SocialInsuranceCalculator.PROFILES.indexOfFirst {
            it.cityName == CalcPrefs.cityBName
        }.coerceAtLeast(0)
        tvCityA.setOnClickListener { pickCity(isFirst = true) }
        tvCityB.setOnClickListener { pickCity(isFirst = false) }
        // The compare button only re-runs refresh. Picking a city already refreshes, so this
        // recomputes with whatever inputs are current.
        root.findViewById<TextView>(R.id.tv_city_compare).setOnClickListener { refresh() }
    }

    private fun buildRetirementForms(root: View) {
        llRetireWhenForm = root.findViewById(R.id.ll_retire_when_form)
        llRetireWhenResults = root.findViewById(R.id.ll_retire_when_results)
        llRetirePensionForm = root.findViewById(R.id.ll_retire_pension_form)
        llRetirePensionResults = root.findViewById(R.id.ll_retire_pension_results)

        addField(llRetireWhenForm, "retire_birth_year", R.string.burden_retire_year,
            FieldType.INT, 1980.0, "年")
        addField(llRetireWhenForm, "retire_birth_month", R.string.burden_retire_month,
            FieldType.INT, 1.0, "月")
        // Category options take the labels from label() in WorkerCategory declaration order;
        // refreshRetirement reads the index back.
        addField(llRetireWhenForm, "retire_category", R.string.burden_retire_category,
            FieldType.SELECT, 0.0, "",
            options = WorkerCategory.values().mapIndexed { i, c ->
                SelectOption(i.toDouble(), label(c))
            })

        // Pension inputs start at age 60, base 8000 and 360 months. The age field is shown, but
        // refreshRetirement uses only base and months.
        addField(llRetirePensionForm, "pension_age", R.string.burden_retire_age,
            FieldType.INT, 60.0, "岁")
        addField(llRetirePensionForm, "pension_base", R.string.burden_retire_base,
            FieldType.AMOUNT, 8000.0, "元")
        addField(llRetirePensionForm, "pension_months", R.string.burden_retire_months,
            FieldType.INT, 360.0, "个月")
    }

    private fun addField(
        container: LinearLayout,
        key: String,
        labelRes: Int,
        type: FieldType,
        default: Double,
        suffix: String,
        options: List<SelectOption> = emptyList(),
        save: (Double) -> Unit = {},
    ): FormFieldView {
        // The FieldSpec default is also passed as the initial value. A repeated key replaces the
        // earlier map entry, while the earlier view stays in its container.
        val field = FormFieldView(requireContext())
        field.bind(
            FieldSpec(
                key = key,
                labelRes = labelRes,
                type = type,
                options = options,
                defaultValue = default,
                suffix = suffix,
            ),
            default,
        )
        // The change listener is attached after bind, so setting the initial value cannot call
        // refresh while later lateinit views are still unbound. save stores the value first.
        field.setOnValueChanged { save(it); refresh() }
        container.addView(field, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ))
        // The map entry is what the refreshers read. A key that was never added makes them use
        // their fallbacks instead.
        fields[key] = field
        return field
    }

    /**
     * The dialog lists cities in PROFILES order and returns the picked position. That position is
     * stored directly as cityAIndex or cityBIndex and is not written to CalcPrefs here.
     */
    private fun pickCity(isFirst: Boolean) {
        val list = SocialInsuranceCalculator.PROFILES.map { it.cityName }
        SelectDialog.show(
            requireContext(),
            getString(if (isFirst) R.string.burden_city_a else R.string.burden_city_b),
            list,
            if (isFirst) cityAIndex else cityBIndex,
            CityPickCallback(isFirst, this),
        )
    }

    // ------------------------------------------------------------------
    // 刷新
    // ------------------------------------------------------------------

    internal fun refresh() {
        // Loan, social and car run first because their returned monthly amounts feed
        // refreshSummary, which must run last. The deposit, fund, city and retirement sections do
        // not depend on each other.
        val loanMonthly = refreshLoan()
        val socialMonthly = refreshSocial()
        val carMonthly = refreshCar()
        refreshDeposit()
        refreshFund()
        refreshCityCompare()
        refreshRetirement()
        refreshSummary(loanMonthly, socialMonthly, carMonthly)
    }

    /** 返回等额本息月供（用于负担汇总）。 */
    private fun refreshLoan(): Double {
        // A null input clears the comparison rows and the conclusion, and the loan counts as zero
        // in the summary.
        val input = currentMortgageInput()
        if (input == null) {
            fillCompareRows(
                loanColumns.findViewById(R.id.rows_container),
                emptyList(),
            )
            tvLoanConclusion.text = ""
            return 0.0
        }
        // Both repayment methods are computed from the same input; computeLoan passes each method
        // explicitly to MortgageCalculator.
        val equal = computeLoan(input, RepaymentMethod.EQUAL_PAYMENT)
        val principal = computeLoan(input, RepaymentMethod.EQUAL_PRINCIPAL)

        loanColumns.findViewById<TextView>(R.id.tv_col_a_title).setText(R.string.burden_col_equal)
        loanColumns.findViewById<TextView>(R.id.tv_col_b_title).setText(R.string.burden_col_principal)
        val rows = loanColumns.findViewById<LinearLayout>(R.id.rows_container)
        // Each row pairs a label with the equal-payment value and the equal-principal value. The
        // "last" row takes the final schedule payment, or 0.0 when a schedule is empty.
        fillCompareRows(rows, listOf(
            getString(R.string.burden_row_first) to Pair(fmt(equal.monthlyPayment), fmt(principal.monthlyPayment)),
            getString(R.string.burden_row_last) to Pair(fmt(equal.schedule.lastOrNull()?.payment ?: 0.0), fmt(principal.schedule.lastOrNull()?.payment ?: 0.0)),
            getString(R.string.burden_row_interest) to Pair(fmt(equal.totalInterest), fmt(principal.totalInterest)),
            getString(R.string.burden_row_total) to Pair(fmt(equal.totalPayment), fmt(principal.totalPayment)),
        ))

        // 结论：月均还款差额、总利息差额。
        val firstDiff = Money.round(principal.totalPayment / (input.years * 12) - equal.monthlyPayment)
        // firstDiff spreads the equal-principal total payment evenly over years × 12 months and
        // subtracts the equal-payment instalment. For example, 1,200,000 over 20 years is 5,000 a
        // month, and against a 4,800 instalment the difference is 200. years is at least 1 after
        // clamping, so the divisor is never zero. interestDiff is equal-payment interest minus
        // equal-principal interest.
        val interestDiff = Money.round(equal.totalInterest - principal.totalInterest)
        tvLoanConclusion.text = getString(
            R.string.burden_conclusion, fmt(firstDiff), fmt(interestDiff),
        )

        // 有效年利率提示
        val effectiveRate = Money.round(input.annualRate * 100.0) / 100.0
        // effectiveRate is annualRate × 100 put through Money.round and then divided by 100. The
        // second format argument is always the literal "2.85".
        tvLoanRateNote.text = getString(
            R.string.burden_effective_rate, effectiveRate.toString(), "2.85",
        )

        // The summary counts the equal-payment instalment, whichever column the user is comparing.
        return equal.monthlyPayment
    }

    private fun computeLoan(input: MortgageInput, method: RepaymentMethod): MortgageResult {
        // The combined calculation is used whenever the fund part is positive, up to the whole
        // loan (which the clamp in currentMortgageInput allows); a zero fund part sends the full
        // amount through calculateLoan at annualRate.
        return if (input.fundAmount > 0.0) {
            MortgageCalculator.calculateCombined(input, method)
        } else {
            MortgageCalculator.calculateLoan(input.loanAmount, input.annualRate, input.years, method)
        }
    }

    private fun currentMortgageInput(): MortgageInput? {
        // A field value wins; the CalcPrefs value is used only when the matching key is absent
        // from fields.
        val loanAmount = if (loanMode == 0) {
            fields["loan_amount"]?.value() ?: CalcPrefs.loanAmount
        } else {
            MortgageCalculator.loanFromHousePrice(
                fields["loan_house_price"]?.value() ?: CalcPrefs.housePrice,
                fields["loan_area"]?.value() ?: CalcPrefs.houseArea,
                fields["loan_down_payment"]?.value() ?: CalcPrefs.downPaymentRatio,
            )
        }
        val param = fields["loan_rate_param"]?.value() ?: 0.0
        // Fund-only loans use 2.85. Other types start from 3.5, which resolveRate adjusts for
        // discount or spread using param.
        val annualRate = when (loanType) {
            LOAN_TYPE_FUND -> 2.85
            else -> when (rateAlgo) {
                1 -> MortgageCalculator.resolveRate(3.5, RateAlgorithm.DISCOUNT, param)
                2 -> MortgageCalculator.resolveRate(3.5, RateAlgorithm.SPREAD, param)
                else -> 3.5
            }
        }
        // toInt truncates before clamping: 35.7 years becomes 35 and then 30, and a negative first
        // month becomes 0.
        val years = (fields["loan_years"]?.value() ?: CalcPrefs.loanYears.toDouble()).toInt().coerceIn(1, 30)
        val firstMonth = (fields["loan_first_month"]?.value() ?: 0.0).toInt().coerceIn(0, 12)
        // The fund portion is clamped into 0..loanAmount, so 1,200,000 entered against a 1,000,000
        // loan becomes 1,000,000.
        val fundAmount = if (loanType == LOAN_TYPE_COMBINED) {
            (fields["loan_fund_amount"]?.value() ?: CalcPrefs.fundAmount).coerceIn(0.0, loanAmount)
        } else 0.0
        val fundRate = if (loanType == LOAN_TYPE_COMBINED) {
            fields["loan_fund_rate"]?.value() ?: 2.85
        } else 2.85
        // The method is fixed to EQUAL_PAYMENT here; the comparison supplies its own method
        // through computeLoan.
        return MortgageInput(loanAmount, annualRate, years, RepaymentMethod.EQUAL_PAYMENT,
            fundAmount, fundRate, firstPaymentMonth = firstMonth)
    }

    /** 返回个人月缴合计（用于负担汇总）。 */
    private fun refreshSocial(): Double {
        val monthlySalary = fields["social_salary"]?.value() ?: CalcPrefs.monthlySalary
        // A missing field gives index 0, and an index outside PROFILES falls back to the first
        // profile.
        val cityIndex = fields["social_city"]?.value()?.toInt() ?: 0
        val city = SocialInsuranceCalculator.PROFILES.getOrNull(cityIndex)
            ?: SocialInsuranceCalculator.PROFILES.first()
        // Converts percent to fraction, so 12 becomes 0.12. When the field is absent, the city's
        // personal housing-fund share is used instead; it is scaled up and back down by 100.
        val fundRate = (fields["social_fund_rate"]?.value() ?: city.housingFund.personal * 100.0) / 100.0
        val result = SocialInsuranceCalculator.calculate(monthlySalary, city, fundRate)

        val rows = mutableListOf<ResultRow>()
        // The personal total is highlighted because it is the figure returned to the summary.
        rows.add(ResultRow(getString(R.string.burden_social_personal), fmt(result.personalTotal), RowStyle.HIGHLIGHT))
        rows.add(ResultRow(getString(R.string.burden_social_employer), fmt(result.employerTotal)))
        rows.add(ResultRow(getString(R.string.burden_social_base), fmt(result.base)))
        rows.add(ResultRow(getString(R.string.burden_social_lower), fmt(city.baseLower)))
        rows.add(ResultRow(getString(R.string.burden_social_upper), fmt(city.baseUpper)))
        // One row per contribution item, showing the personal and employer amounts side by side.
        for (item in result.items) {
            rows.add(ResultRow(item.name, "个人 ${fmt(item.personalAmount)} / 单位 ${fmt(item.employerAmount)}"))
        }
        // An extra caption row is added only when the salary is below the floor, so the base was
        // raised to baseLower. Its label and value are the same formatted string built from it.
        if (result.base > monthlySalary) {
            rows.add(ResultRow(
                getString(R.string.burden_social_clamped, fmt(city.baseLower)),
                getString(R.string.burden_social_clamped, fmt(city.baseLower)),
                RowStyle.CAPTION,
            ))
        }
        rows.add(ResultRow(
            getString(R.string.burden_social_note),
            getString(R.string.burden_social_note),
            RowStyle.CAPTION,
        ))
        // ResultRenderer receives the whole row list each time, so the section shows only this
        // refresh's rows.
        ResultRenderer.render(llSocialResults, rows)
        return result.personalTotal
    }

    /** 返回月供（用于负担汇总）。 */
    private fun refreshCar(): Double {
        // Months are clamped to 1..120, so equalPayment never receives zero months. A negative
        // rate is treated as 0, and a missing rate field gives 0 rather than the 3.5 default.
        val amount = fields["car_amount"]?.value() ?: 100000.0
        val rate = fields["car_rate"]?.value() ?: 0.0
        val months = (fields["car_months"]?.value() ?: 36.0).toInt().coerceIn(1, 120)
        // Converts the annual percent to a monthly fraction: 3.5 becomes 3.5 / 100 / 12 ≈
        // 0.002917.
        val monthlyRate = rate.coerceAtLeast(0.0) / 100.0 / 12.0
        val payment = MortgageCalculator.equalPayment(amount, monthlyRate, months)
        // Total interest is every instalment minus the principal; for example, 36 payments of
        // 3,000 on 100,000 gives 8,000.
        val totalInterest = Money.round(payment * months - amount)

        ResultRenderer.render(llCarResults, listOf(
            ResultRow(getString(R.string.burden_car_payment), fmt(payment), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.burden_car_interest), fmt(totalInterest)),
            ResultRow(getString(R.string.burden_car_total), fmt(amount + totalInterest)),
            ResultRow(getString(R.string.burden_car_note), getString(R.string.burden_car_note), RowStyle.CAPTION),
        ))
        return payment
    }

    private fun refreshDeposit() {
        val principal = fields["deposit_principal"]?.value() ?: 0.0
        // Months are truncated and clamped to 1..60. compound is true only when the select value
        // is exactly 1, and the rate is passed to DepositInput as entered.
        val months = (fields["deposit_months"]?.value() ?: 12.0).toInt().coerceIn(1, 60)
        val compound = (fields["deposit_compound"]?.value()?.toInt() ?: 0) == 1
        val rate = fields["deposit_rate"]?.value() ?: 0.0
        val quote = DepositCalculator.calculate(
            DepositInput(principal, rate, months, compound),
        )

        // The yield row goes through percent(), so an effective rate of 0.026 is shown as 2.6%.
        ResultRenderer.render(llDepositResults, listOf(
            ResultRow(getString(R.string.burden_deposit_total), fmt(quote.totalAmount), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.burden_deposit_interest), fmt(quote.interest)),
            ResultRow(getString(R.string.burden_deposit_yield), percent(quote.effectiveRate)),
            ResultRow(getString(R.string.burden_deposit_note), getString(R.string.burden_deposit_note), RowStyle.CAPTION),
        ))
    }

    private fun refreshFund() {
        val cityIndex = fields["fund_city"]?.value()?.toInt() ?: 0
        val city = SocialInsuranceCalculator.PROFILES.getOrNull(cityIndex)
            ?: SocialInsuranceCalculator.PROFILES.first()
        // A missing or out-of-range scenario index falls back to RENT.
        val scenario = FundWithdrawalScenario.values().getOrNull(
            fields["fund_scenario"]?.value()?.toInt() ?: 0,
        ) ?: FundWithdrawalScenario.RENT
        val balance = fields["fund_balance"]?.value() ?: 0.0
        val monthly = fields["fund_monthly"]?.value() ?: 0.0

        // The withdrawal calculator receives the city's name, not its profile.
        val result = ProvidentFundCalculator.calculate(
            ProvidentFundInput(balance, monthly, scenario = scenario),
            city.cityName,
        )

        val rows = mutableListOf<ResultRow>()
        rows.add(ResultRow(getString(R.string.burden_fund_total), fmt(result.withdrawable), RowStyle.HIGHLIGHT))
        // A positive lump sum is shown instead of the monthly quota. Otherwise the monthly quota
        // row appears, even when it is zero.
        if (result.lumpSum > 0) {
            rows.add(ResultRow(getString(R.string.burden_fund_lump), fmt(result.lumpSum), RowStyle.POSITIVE))
        } else {
            rows.add(ResultRow(getString(R.string.burden_fund_monthly), fmt(result.monthlyQuota), RowStyle.POSITIVE))
        }
        rows.add(ResultRow(getString(R.string.burden_fund_balance), fmt(balance)))
        rows.add(ResultRow(getString(R.string.burden_fund_scenario), scenario.displayName))
        rows.add(ResultRow(getString(R.string.burden_fund_city), city.cityName))
        // The calculator's note serves as both the label and the value of a caption row.
        rows.add(ResultRow(result.note, result.note, RowStyle.CAPTION))
        ResultRenderer.render(llFundResults, rows)
    }

    private fun refreshCityCompare() {
        // An invalid index falls back to the first profile for A and to the last for B, so the two
        // fallbacks differ whenever PROFILES has more than one entry.
        val cityA = SocialInsuranceCalculator.PROFILES.getOrNull(cityAIndex)
            ?: SocialInsuranceCalculator.PROFILES.first()
        val cityB = SocialInsuranceCalculator.PROFILES.getOrNull(cityBIndex)
            ?: SocialInsuranceCalculator.PROFILES.last()
        tvCityA.text = cityA.cityName
        tvCityB.text = cityB.cityName
        // Salary and fund rate come from the social form, so both cities are computed on identical
        // inputs. Without a rate field, city A's personal fund share is applied to both.
        val monthlySalary = fields["social_salary"]?.value() ?: CalcPrefs.monthlySalary
        val fundRate = (fields["social_fund_rate"]?.value()
            ?: cityA.housingFund.personal * 100.0) / 100.0
        val rA = SocialInsuranceCalculator.calculate(monthlySalary, cityA, fundRate)
        val rB = SocialInsuranceCalculator.calculate(monthlySalary, cityB, fundRate)

        cityColumns.findViewById<TextView>(R.id.tv_col_a_title).text = cityA.cityName
        cityColumns.findViewById<TextView>(R.id.tv_col_b_title).text = cityB.cityName
        // The fund rows read the last item of each result; last() throws if a result has no items.
        fillCompareRows(cityColumns.findViewById(R.id.rows_container), listOf(
            getString(R.string.burden_city_row_personal) to Pair(fmt(rA.personalTotal), fmt(rB.personalTotal)),
            getString(R.string.burden_city_row_employer) to Pair(fmt(rA.employerTotal), fmt(rB.employerTotal)),
            getString(R.string.burden_city_row_fund_personal) to Pair(fmt(rA.items.last().personalAmount), fmt(rB.items.last().personalAmount)),
            getString(R.string.burden_city_row_fund_employer) to Pair(fmt(rA.items.last().employerAmount), fmt(rB.items.last().employerAmount)),
            getString(R.string.burden_city_row_base_upper) to Pair(fmt(cityA.baseUpper), fmt(cityB.baseUpper)),
            getString(R.string.burden_city_row_base_lower) to Pair(fmt(cityA.baseLower), fmt(cityB.baseLower)),
        ))

        // diff is B minus A. For example, with A at 1,000 and B at 1,200, diff is 200 and the
        // string gets (B, A, 200). A negative diff swaps the city order and passes its absolute
        // value; an exact zero uses the "same" string.
        val diff = Money.round(rB.personalTotal - rA.personalTotal)
        tvCityConclusion.text = when {
            diff == 0.0 -> getString(R.string.burden_city_conclusion_same)
            diff > 0 -> getString(R.string.burden_city_conclusion, cityB.cityName, cityA.cityName, fmt(diff))
            else -> getString(R.string.burden_city_conclusion, cityA.cityName, cityB.cityName, fmt(Money.round(-diff)))
        }
    }

    private fun refreshRetirement() {
        // A missing or out-of-range category index falls back to MALE_SIXTY.
        val category = WorkerCategory.values().getOrNull(
            fields["retire_category"]?.value()?.toInt() ?: 0,
        ) ?: WorkerCategory.MALE_SIXTY
        val birthYear = (fields["retire_birth_year"]?.value() ?: 1980.0).toInt()
        val birthMonth = (fields["retire_birth_month"]?.value() ?: 1.0).toInt()
        val result = RetirementAgeCalculator.calculate(birthYear, birthMonth, category)

        // Shows the computed retirement date, the original date and the delay in months, taken
        // from the calculator result without further arithmetic.
        ResultRenderer.render(llRetireWhenResults, listOf(
            ResultRow(getString(R.string.burden_retire_legal), "${result.retireYear} 年 ${result.retireMonth} 月", RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.burden_retire_original), "${result.originalRetireYear} 年 ${result.originalRetireMonth} 月"),
            ResultRow(getString(R.string.burden_retire_delay), "${result.delayMonths} 个月"),
        ))

        val avgSalary = fields["pension_base"]?.value() ?: 0.0
        val months = fields["pension_months"]?.value() ?: 0.0
        // 极简养老金公式：基础养老金 = (缴费基数 + 缴费基数) / 2 × 缴费年限 × 1%；不含个人账户
        val basicMonthly = avgSalary * 2.0 / 2.0 * (months.coerceAtLeast(0.0) / 12.0) * 0.01
        // Because avgSalary × 2 / 2 equals avgSalary, basicMonthly is base × years × 1%. With 8000
        // and 360 months that is 8000 × 30 × 0.01 = 2400 a month, and this line gives 28800 a
        // year. Negative months count as 0.
        val totalYearly = basicMonthly * 12

        ResultRenderer.render(llRetirePensionResults, listOf(
            ResultRow(getString(R.string.burden_retire_pension_month), fmt(basicMonthly), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.burden_retire_pension_year), fmt(totalYearly), RowStyle.POSITIVE),
            ResultRow(getString(R.string.burden_retire_pension_note), getString(R.string.burden_retire_pension_note), RowStyle.CAPTION),
        ))
    }

    private fun refreshSummary(loanMonthly: Double, socialMonthly: Double, carMonthly: Double) {
        // The flags are read from CalcPrefs, which the checkbox listeners update before calling
        // refresh.
        val inLoan = CalcPrefs.isLoanIncluded
        val inSocial = CalcPrefs.isSocialIncluded
        val inCar = CalcPrefs.isCarIncluded

        // Only checked items are summed. For example, loan 5,000 and social 1,000 checked with car
        // 3,000 unchecked gives 6,000.
        val total = Money.round(
            (if (inLoan) loanMonthly else 0.0) +
                (if (inSocial) socialMonthly else 0.0) +
                (if (inCar) carMonthly else 0.0),
        )

        // 三项都未纳入 → 总量置空。
        if (!inLoan && !inSocial && !inCar) {
            // With nothing included, the total and ratio texts are emptied and the method returns
            // before computing net income.
            tvBurdenTotal.text = ""
            tvBurdenDesc.setText(R.string.burden_total_empty)
            tvBurdenRatio.text = ""
            return
        }

        tvBurdenTotal.text = fmt(total)
        // Unchecked items appear as "—" in the breakdown, and checked ones as their formatted
        // amounts.
        tvBurdenDesc.text = getString(
            R.string.burden_total_desc,
            if (inLoan) fmt(loanMonthly) else PLACEHOLDER,
            if (inSocial) fmt(socialMonthly) else PLACEHOLDER,
            if (inCar) fmt(carMonthly) else PLACEHOLDER,
        )

        // 占净收入比：按已保存的工资输入估算到手收入。
        val withholding = ComprehensiveIncomeCalculator.cumulativeWithholding(
            SalaryInput(
                monthlySalary = CalcPrefs.monthlySalary,
                monthsPaid = CalcPrefs.monthsPaid,
                monthlyInsuranceDeduction = CalcPrefs.socialInsuranceMonthly,
                monthlyLoadDeduction = CalcPrefs.loadDeductionMonthlyTotal(),
            ),
        )
        // Net income is estimated from the salary inputs saved in CalcPrefs, not from the salary
        // field on this page.
        val netIncome = withholding.netIncome
        // The ratio is zero when net income is not positive, which avoids dividing by zero. For
        // example, 6,000 over 20,000 gives 0.3 for the gauge, shown by percent as 30.0%.
        val ratio = if (netIncome > 0) total / netIncome else 0.0
        burdenGauge.setRatio(ratio.toFloat())
        tvBurdenRatio.text = if (netIncome > 0) {
            getString(R.string.burden_total_ratio, percent(ratio))
        } else ""
    }

    // ------------------------------------------------------------------
    // 城市/贷款方案对比行渲染
    // ------------------------------------------------------------------

    private fun fillCompareRows(container: LinearLayout, rows: List<Pair<String, Pair<String, String>>>) {
        // Clears the container, then rebuilds all rows, adding a 1-pixel divider before every row
        // except the first.
        container.removeAllViews()
        rows.forEachIndexed { index, (label, values) ->
            if (index > 0) {
                val divider = View(requireContext()).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1,
                    )
                }
                container.addView(divider)
            }
            val row = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(8), 0, dp(8))
            }
            val tvLabel = TextView(requireContext()).apply {
                text = label
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                // The label has zero width and weight 1, so it takes the space left after the two
                // value columns.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            val tvA = TextView(requireContext()).apply {
                text = values.first
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                gravity = Gravity.END
            }
            val tvB = TextView(requireContext()).apply {
                text = values.second
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
                gravity = Gravity.END
                // Only column B gets a start margin, which keeps a 12dp gap between the two
                // values.
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = dp(12) }
            }
            row.addView(tvLabel)
            row.addView(tvA)
            row.addView(tvB)
            container.addView(row)
        }
    }

    // ------------------------------------------------------------------
    // 辅助
    // ------------------------------------------------------------------

    private fun fmt(amount: Double): String = "¥${Money.format(amount)}"

    /**
     * Scales a fraction to a percent with two decimals: 0.123456 becomes 12.3456 after × 100,
     * rounded to 12.35, so "12.35%".
     */
    private fun percent(rate: Double): String = "${Money.round(rate * 100)}%"

    /**
     * Converts dp to pixels, truncating; 8 at density 2.75 gives 22.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * The when covers every WorkerCategory constant, so adding a constant makes this fail to
     * compile until a label is given.
     */
    private fun label(category: WorkerCategory): String = when (category) {
        WorkerCategory.MALE_SIXTY -> "男职工 / 原 60 岁女职工"
        WorkerCategory.FEMALE_FIFTY -> "原 50 岁女职工"
        WorkerCategory.FEMALE_FIFTY_FIVE -> "原 55 岁女职工"
    }

    companion object {
        private const val PLACEHOLDER = "—"
        /**
         * These values equal the segment indices in segmentLoanType, which are assigned directly
         * to loanType.
         */
        private const val LOAN_TYPE_COMMERCIAL = 0
        private const val LOAN_TYPE_FUND = 1
        private const val LOAN_TYPE_COMBINED = 2
    }
}
