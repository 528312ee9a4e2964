/*
 * Lets the user enter their own and their spouse's monthly salary, a child count, an elderly-care
 * switch and a housing option, then estimates the couple's annual withheld tax under three ways of
 * splitting the shared deductions and highlights the split that saves the most. Every input change
 * calls recompute, which redraws the strategy rows and stores the winning result in the best*
 * fields. savePlan reads those fields, upserts a record marked SYNCING, and lets the mock client's
 * callback set the final sync state. renderPlans redraws the saved list from DeductionPlanStore
 * after each change, and its actions can refill the form, retry a sync or delete a record.
 */
package com.zalbebex.taxlog.ui.planner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.net.mock.MockApiClient
import com.zalbebex.taxlog.net.mock.MockSyncStatus
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.DeductionPlanRecord
import com.zalbebex.taxlog.store.DeductionPlanStore
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.RentTier
import com.zalbebex.taxlog.tax.SalaryInput
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.ui.widget.FormFieldView
import com.zalbebex.taxlog.ui.widget.SegmentedView
import com.zalbebex.taxlog.util.SystemBars

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 子女教育 / 赡养老人等专项附加扣除「本人或夫妻分摊策略」规划器：
 *  - 估算三种分摊方案下的本人月扣金额与家庭年省税额
 *  - 工资 + 开关表单 → 规划单「模拟提交」→ 列表回填 / 同步状态刷新
 */
class DeductionPlannerActivity : AppCompatActivity() {

    companion object {
        /**
         * Builds the explicit intent that callers use to open this screen.
         */
        fun intent(context: Context): Intent =
            Intent(context, DeductionPlannerActivity::class.java)
    }

    private lateinit var etPlanName: EditText
    private lateinit var formContainer: LinearLayout
    private lateinit var switchElderly: SwitchCompat
    private lateinit var segmentHousing: SegmentedView
    private lateinit var tvBestHeadline: TextView
    private lateinit var tvBestDetail: TextView
    private lateinit var splitContainer: LinearLayout
    private lateinit var etEvidenceMemo: EditText
    private lateinit var switchSimFail: SwitchCompat
    private lateinit var tvSyncBanner: TextView
    private lateinit var btnSavePlan: TextView
    private lateinit var tvPlansEmpty: TextView
    private lateinit var plansContainer: LinearLayout

    /**
     * Null means the next save gets a fresh UUID. Otherwise it holds the id of the saved or
     * refilled record, so saving again overwrites that record instead of adding a new one.
     */
    private var editingId: String? = null
    private lateinit var selfField: FormFieldView
    private lateinit var spouseField: FormFieldView
    private lateinit var childrenField: FormFieldView

    /**
     * Index into the housing segment: 0 none, 1 loan 1000, 2 rent 1500, 3 rent 1100. It starts at
     * 1 to match the initial selection given to setItems.
     */
    private var housingMode = 1
    /**
     * The best* fields hold the outcome of the latest recompute. savePlan copies them into the
     * record, so they only reflect the form as of the last recompute.
     */
    private var bestSelfDedMonthly = 0.0
    private var bestSplitLabel = ""
    private var bestSavedAnnual = 0.0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_deduction_planner)

        SystemBars.applySystemBarInsets(findViewById(R.id.toolbar), top = true, horizontal = true)
        SystemBars.applySystemBarInsets(findViewById(R.id.scroll_content), bottom = true, horizontal = true)
        findViewById<View>(R.id.toolbar).setOnClickListener { finish() }

        etPlanName = findViewById(R.id.et_plan_name)
        formContainer = findViewById(R.id.planner_form_container)
        switchElderly = findViewById(R.id.switch_elderly)
        segmentHousing = findViewById(R.id.segment_housing)
        tvBestHeadline = findViewById(R.id.tv_best_split_headline)
        tvBestDetail = findViewById(R.id.tv_best_split_detail)
        splitContainer = findViewById(R.id.split_strategies_container)
        etEvidenceMemo = findViewById(R.id.et_evidence_memo)
        switchSimFail = findViewById(R.id.switch_sim_fail)
        tvSyncBanner = findViewById(R.id.tv_sync_banner)
        btnSavePlan = findViewById(R.id.btn_save_plan)
        tvPlansEmpty = findViewById(R.id.tv_plans_empty)
        plansContainer = findViewById(R.id.plans_container)

        etPlanName.setText("2026 家庭扣除最优方案")
        // Must run before the listeners and the first recompute, because recompute reads the
        // lateinit form fields that buildForm assigns.
        buildForm()

        switchElderly.setOnCheckedChangeListener { _, _ -> recompute() }
        // The list order must match the when-mapping in recompute and the housingMode checks in
        // the apply-to-prefs handler.
        segmentHousing.setItems(
            listOf("无住房扣除", "房贷1000", "租房1500", "租房1100"),
            1
        ) { index ->
            housingMode = index
            recompute()
        }
        findViewById<View>(R.id.btn_apply_to_prefs).setOnClickListener {
            // Only the planner-related fields of the stored deduction input are replaced; every
            // other field keeps its stored value through copy.
            val current = CalcPrefs.loadDeductionInput()
            // Clamped to 0..6, as recompute does.
            val children = childrenField.value().toInt().coerceIn(0, 6)
            CalcPrefs.saveDeductionInput(
                current.copy(
                    childCount = children,
                    housingLoanEnabled = housingMode == 1,
                    rentEnabled = housingMode in 2..3,
                    rentTier = if (housingMode == 3) RentTier.TIER_2 else RentTier.TIER_1,
                    elderlyEnabled = switchElderly.isChecked,
                    elderlySoleChild = true
                )
            )
            Toast.makeText(this, "已将家庭规划条件写入薪资扣除档案", Toast.LENGTH_SHORT).show()
        }
        btnSavePlan.setOnClickListener { savePlan() }
        findViewById<View>(R.id.tv_refresh_sync).setOnClickListener { refreshSync() }

        // Runs before renderPlans so the best* fields are filled in even if the user saves without
        // editing anything.
        recompute()
        renderPlans()
    }

    private fun buildForm() {
        // Clearing first keeps a repeated call from adding duplicate fields.
        formContainer.removeAllViews()
        selfField = FormFieldView(this)
        selfField.setOnValueChanged { recompute() }
        selfField.bind(
            FieldSpec("self", R.string.ded_planner_self_salary, FieldType.AMOUNT, defaultValue = CalcPrefs.monthlySalary, suffix = "元"),
            CalcPrefs.monthlySalary
        )
        spouseField = FormFieldView(this)
        spouseField.setOnValueChanged { recompute() }
        spouseField.bind(
            FieldSpec("spouse", R.string.ded_planner_spouse_salary, FieldType.AMOUNT, defaultValue = 12000.0, suffix = "元"),
            12000.0
        )
        childrenField = FormFieldView(this)
        childrenField.setOnValueChanged { recompute() }
        childrenField.bind(
            FieldSpec("children", R.string.ded_planner_children, FieldType.INT, defaultValue = 1.0, suffix = "名"),
            1.0
        )
        formContainer.addView(selfField)
        formContainer.addView(spouseField)
        formContainer.addView(childrenField)
    }

    /**
     * 估算各分摊策略下夫妻年度预扣税合计；
     * 取省税最大的「本人负担比例」策略作为最优方案。
     */
    private fun recompute() {
        /** 夫妻分摊策略项（selfRatio 为本人承担该项扣除的比例）。 */
        data class SplitOption(val label: String, val selfRatio: Double)

        // Negative entries are clamped to 0, and annualTax then returns 0 for that spouse.
        val selfSalary = selfField.value().coerceAtLeast(0.0)
        val spouseSalary = spouseField.value().coerceAtLeast(0.0)
        // Capped at 6, so the largest shared deduction is 6 × 2000 + 1500 = 13500 per month.
        val children = childrenField.value().toInt().coerceIn(0, 6)
        // Elderly care always goes fully to the self side in every option and in the baseline, so
        // it never changes which split wins.
        val elderly = if (switchElderly.isChecked) 3000.0 else 0.0
        val housing = when (housingMode) { 1 -> 1000.0; 2 -> 1500.0; 3 -> 1100.0; else -> 0.0 }
        // Only children and housing are split. For example, 2 children with mode 2 gives 2 × 2000
        // + 1500 = 5500.
        val totalFamilyDed = children * 2000.0 + housing

        // Estimates social insurance as 18% of salary (rounded, capped at the salary itself). It
        // runs 12 identical months through the cumulative withholding calculator and returns the
        // year-end cumulative tax. A salary of 0 skips the calculator and returns 0.
        fun annualTax(salary: Double, monthlyDeduction: Double): Double {
            if (salary <= 0.0) return 0.0
            val social = Money.round(salary * 0.18).coerceAtMost(salary)
            return ComprehensiveIncomeCalculator.cumulativeWithholding(
                SalaryInput(salary, 12, social, monthlyDeduction)
            ).taxCumulative
        }

        // 基线：仅本人扣除赡养老人，不计共享扣除（用于对比各拆分策略的省税额）。
        val baselineTax = annualTax(selfSalary, elderly) + annualTax(spouseSalary, 0.0)

        val options = listOf(
            SplitOption("方案 A：共享扣除 100% 归本人", 1.0),
            SplitOption("方案 B：夫妻各扣 50%", 0.5),
            SplitOption("方案 C：共享扣除 100% 归配偶", 0.0)
        )
        // bestTax starts at -1 so the first option always wins the first comparison, even when its
        // saving is 0. Because the test is strict, ties keep the earlier option; if all three save
        // 0, option A is chosen.
        var best = options.first()
        var bestTax = -1.0
        var bestSelfDed = elderly + totalFamilyDed

        splitContainer.removeAllViews()
        options.forEach { opt ->
            val selfDed = elderly + totalFamilyDed * opt.selfRatio
            val spouseDed = totalFamilyDed * (1.0 - opt.selfRatio)
            val tax = annualTax(selfSalary, selfDed) + annualTax(spouseSalary, spouseDed)
            // Savings are measured against the no-sharing baseline and floored at 0.
            val saved = Money.round((baselineTax - tax).coerceAtLeast(0.0))
            if (saved > bestTax) {
                bestTax = saved
                best = opt
                bestSelfDed = selfDed
            }

            // Rows are rebuilt from scratch on every recompute, after the container was cleared
            // above.
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_input_field)
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            row.addView(TextView(this).apply {
                text = "${opt.label} · 家庭年省税 ¥${Money.format(saved)}"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            })
            row.addView(TextView(this).apply {
                text = "本人月扣 ¥${Money.format(selfDed)} · " +
                    "配偶月扣 ¥${Money.format(spouseDed)}"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            })
            splitContainer.addView(row)
        }

        bestSelfDedMonthly = Money.round(bestSelfDed)
        bestSplitLabel = best.label
        // The options list is not empty, so bestTax is already at least 0 here; the clamp only
        // guards the stored value.
        bestSavedAnnual = bestTax.coerceAtLeast(0.0)

        tvBestHeadline.text = "家庭年省税 ¥${Money.format(bestSavedAnnual)}"
        tvBestDetail.text = "最优策略：${best.label}（本人月均扣除 ¥${Money.format(bestSelfDedMonthly)}）。"
    }

    private fun savePlan() {
        // A blank title falls back to the default plan name.
        val title = etPlanName.text.toString().trim().ifEmpty { "家庭扣除规划单" }
        val id = editingId ?: UUID.randomUUID().toString()
        // The id is kept before the request so that a failed sync followed by another save
        // overwrites this same record.
        editingId = id
        val record = DeductionPlanRecord(
            id = id,
            title = title,
            selfMonthly = selfField.value(),
            spouseMonthly = spouseField.value(),
            recommendedSelfMonthlyDed = bestSelfDedMonthly,
            bestSplitLabel = bestSplitLabel,
            familyTaxSaved = bestSavedAnnual,
            evidenceMemo = etEvidenceMemo.text.toString().trim(),
            syncStatus = MockSyncStatus.SYNCING.name,
            updatedAt = System.currentTimeMillis()
        )
        // Stored as SYNCING before the request so the list shows the pending record at once.
        DeductionPlanStore.upsert(record)
        renderPlans()

        // The button stays disabled until the callback runs, so only one save request is in flight
        // at a time.
        btnSavePlan.isEnabled = false
        btnSavePlan.text = "正在同步…"
        tvSyncBanner.visibility = View.VISIBLE
        tvSyncBanner.setTextColor(ContextCompat.getColor(this, R.color.text_secondary))
        tvSyncBanner.text = "正在模拟提交家庭扣除规划单…"

        MockApiClient.saveDeductionPlan(title, switchSimFail.isChecked) { resp ->
            if (isFinishing || isDestroyed) return@saveDeductionPlan
            btnSavePlan.isEnabled = true
            btnSavePlan.text = "保存规划单并模拟同步"
            val status = if (resp.success) MockSyncStatus.SYNCED else MockSyncStatus.SYNC_FAILED
            DeductionPlanStore.updateSyncState(id, status, resp.requestId)
            tvSyncBanner.setTextColor(
                ContextCompat.getColor(
                    this,
                    if (resp.success) R.color.success else R.color.error
                )
            )
            tvSyncBanner.text = resp.message
            // Cleared only on success, so the next save after success creates a new record.
            if (resp.success) editingId = null
            renderPlans()
        }
    }

    private fun refreshSync() {
        // Loads every stored record; an empty store sends no request.
        val pending = DeductionPlanStore.load()
        if (pending.isEmpty()) return
        MockApiClient.refreshPlansSync(pending.size) { resp ->
            if (isFinishing || isDestroyed) return@refreshPlansSync
            // Each record not already SYNCED is marked SYNCED with the response's requestId.
            pending.filter { it.syncStatus != MockSyncStatus.SYNCED.name }.forEach {
                DeductionPlanStore.updateSyncState(it.id, MockSyncStatus.SYNCED, resp.requestId)
            }
            Toast.makeText(this, resp.message, Toast.LENGTH_SHORT).show()
            renderPlans()
        }
    }

    private fun renderPlans() {
        val list = DeductionPlanStore.load()
        tvPlansEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        plansContainer.removeAllViews()
        // Shows month-day and hour:minute in the default locale.
        val sdf = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        list.forEach { item ->
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_input_field)
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(pad, pad, pad, pad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = (8 * resources.displayMetrics.density).toInt() }
            }
            // Any status other than the three known strings is shown as a local draft.
            val statusText = when (item.syncStatus) {
                MockSyncStatus.SYNCED.name -> "已同步 · ${item.requestId}"
                MockSyncStatus.SYNCING.name -> "同步中…"
                MockSyncStatus.SYNC_FAILED.name -> "同步失败"
                else -> "本地草案"
            }
            row.addView(TextView(this).apply {
                text = "${item.title}  [$statusText]"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            })
            // The memo segment is left out when empty, so no dangling separator appears.
            val memo = if (item.evidenceMemo.isNotEmpty()) " · 凭证：${item.evidenceMemo}" else ""
            row.addView(TextView(this).apply {
                text = "${item.bestSplitLabel} · 省税 ¥${Money.format(item.familyTaxSaved)}/年$memo · ${sdf.format(Date(item.updatedAt))}"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            })
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Restores only the title, both salaries and the memo, and sets editingId so the next
            // save overwrites this record. The child count, elderly switch and housing mode are
            // not in the record and keep their current values. recompute then refreshes the best*
            // fields from the refilled form.
            actions.addView(action("回填") {
                editingId = item.id
                etPlanName.setText(item.title)
                selfField.setValue(item.selfMonthly)
                spouseField.setValue(item.spouseMonthly)
                etEvidenceMemo.setText(item.evidenceMemo)
                recompute()
            })
            // Only failed records offer a retry. It always sends the simulate-failure flag as
            // false and then marks the record SYNCED with the returned requestId.
            if (item.syncStatus == MockSyncStatus.SYNC_FAILED.name) {
                actions.addView(action("重试同步") {
                    MockApiClient.saveDeductionPlan(item.title, false) { resp ->
                        if (isFinishing || isDestroyed) return@saveDeductionPlan
                        DeductionPlanStore.updateSyncState(item.id, MockSyncStatus.SYNCED, resp.requestId)
                        renderPlans()
                    }
                })
            }
            actions.addView(action("删除") {
                // Deletion does not reset editingId, so it may still hold the removed record's id.
                DeductionPlanStore.remove(item.id)
                renderPlans()
            })
            row.addView(actions)
            plansContainer.addView(row)
        }
    }

    /**
     * Builds a brand-coloured text link. The right padding is twice the top padding so adjacent
     * actions are spaced apart in the horizontal row.
     */
    private fun action(textStr: String, onClick: () -> Unit): TextView =
        TextView(this).apply {
            text = textStr
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            setTextColor(ContextCompat.getColor(context, R.color.brand_600))
            val pad = (8 * resources.displayMetrics.density).toInt()
            setPadding(0, pad, pad * 2, 0)
            setOnClickListener { onClick() }
        }
}
