/*
 * Drives the salary tab that MainActivity opens on, across its withholding, settlement and bonus
 * modes, by typing into rows and forms and reading back the rendered text. JUnit makes a new test
 * instance per test, so the lazy activity is a fresh one built on first use of a. texts flattens a
 * view tree into its TextView strings depth-first, so each assertion fixes labels and values in
 * order. Results, CalcPrefs and HistoryStore are read right after setText with no extra action, so
 * every input must recalculate and save at once.
 */
package com.zalbebex.taxlog.ui.main

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.ui.bonus.AnnualBonusActivity
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import com.zalbebex.taxlog.ui.deduction.DeductionActivity
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import com.zalbebex.taxlog.ui.settlement.SettlementActivity
import com.zalbebex.taxlog.ui.widget.SegmentedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** 工资 Tab：经 MainActivity 启动，在页面里输入、点按并读出显示的数字。 */
@RunWith(RobolectricTestRunner::class)
class SalaryCompareFragmentTest {

    private val a: MainActivity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    /** 视图下所有 TextView 的文字（深度优先）。 */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Rows reuse the same input id, such as et_value, so the row is found first and the input
     * inside it.
     */
    private fun type(rowId: Int, inputId: Int, value: String) =
        a.findViewById<View>(rowId).findViewById<EditText>(inputId).setText(value)

    /** 表单容器里第 i 个 FormFieldView 的输入框。 */
    private fun formInput(containerId: Int, i: Int, value: String) =
        (a.findViewById<LinearLayout>(containerId).getChildAt(i)).findViewById<EditText>(R.id.field_input).setText(value)

    /**
     * By segment_mode child order: 0 is withholding, 1 settlement and 2 bonus.
     */
    private fun segment(i: Int) {
        a.findViewById<SegmentedView>(R.id.segment_mode).getChildAt(i).performClick()
    }

    private fun child(id: Int, i: Int): View = a.findViewById<LinearLayout>(id).getChildAt(i)

    /**
     * Idles the looper in case the click posts the start, then compares intents through toUri,
     * since Intent does not compare by value.
     */
    private fun clickStarts(v: View, expected: Intent) {
        v.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(expected.toUri(0), shadowOf(a).nextStartedActivity.toUri(0))
    }

    /** 默认 15000、社保 0、第 12 个月：累计 120000 → 9480，前 11 月 110000 → 8480，本月 1000。 */
    @Test
    fun launchShowsSalaryTab() {
        assertTrue(a.findViewById<View>(R.id.tab_salary).isSelected)
        assertEquals("¥15,000.00", text(R.id.tv_gross_amount))
        assertEquals("¥14,000.00", text(R.id.tv_net_amount))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_withhold_block).visibility)
    }

    /** 20000 − 5000 − 2000 − 1000 = 12000（第 1 个月）→ 3% → 360；到手 20000 − 2000 − 360。 */
    @Test
    fun withholdingShowsTaxNetAndBarAndSaves() {
        type(R.id.row_salary, R.id.et_value, "20000")
        type(R.id.row_social, R.id.et_value, "2000")
        type(R.id.row_special, R.id.et_value, "1000")
        type(R.id.field_months, R.id.field_input, "1")
        assertEquals(
            listOf("本月预扣个税", "¥360.00", "累计预扣个税", "¥360.00", "实际税率", "1.8%", "速算扣除数", "¥0.00"),
            texts(a.findViewById(R.id.ll_withhold_results)),
        )
        assertEquals("¥17,640.00", text(R.id.tv_net_amount))
        assertEquals("税负 1.8%，到手 ¥17,640.00", text(R.id.tv_summary))
        assertEquals(
            listOf("个税", "¥360.00", "社保公积金", "¥2,000.00", "专项附加扣除", "¥1,000.00", "实发", "¥17,640.00"),
            texts(a.findViewById(R.id.bar_composition)),
        )
        // monthsPaid is stored as an Int, while salary and social insurance are Doubles.
        assertEquals(listOf(20000.0, 2000.0, 1), listOf(CalcPrefs.monthlySalary, CalcPrefs.socialInsuranceMonthly, CalcPrefs.monthsPaid))
        val record = HistoryStore.load().single { it.toolId == "home" }
        // The calculation is logged as a home history record whose params hold all four inputs,
        // months as a Double.
        assertEquals(mapOf("salary" to 20000.0, "social" to 2000.0, "special" to 1000.0, "months" to 1.0), record.params)
    }

    /**
     * 15000 × 12 + 劳务 10000 × 80% + 稿酬 5000 × 56% + 特许权 10000 × 80% = 198800，
     * 减 60000 → 138800 → 10% − 2520 = 11360；预缴 12000 退 640，预缴 10000 补 1360。
     */
    @Test
    fun settlementShowsRowsAndRefundOrPay() {
        segment(1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_settle_block).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll_withhold_block).visibility)
        // Form fields in order: labour income, author income, royalty income and tax already
        // prepaid.
        listOf("10000", "5000", "10000", "12000").forEachIndexed { i, v -> formInput(R.id.ll_settle_form, i, v) }
        assertEquals(
            listOf(
                "全年收入额", "¥198,800.00", "扣除合计", "¥60,000.00", "应纳税所得额", "¥138,800.00",
                "适用税率", "10.0%", "已预缴税额", "¥12,000.00", "可退税", "¥640.00",
            ),
            texts(a.findViewById(R.id.ll_settle_results)),
        )
        // Net keeps the basic deduction: 198800 − 11360 tax.
        assertEquals("¥187,440.00", text(R.id.tv_net_amount))
        formInput(R.id.ll_settle_form, 3, "10000")
        // Once the prepaid tax falls below the tax due, the last row's label itself changes to
        // 需补税.
        assertEquals(listOf("需补税", "¥1,360.00"), texts(a.findViewById(R.id.ll_settle_results)).takeLast(2))
    }

    /**
     * 奖金 36000 单独计税 3000 档 3% → 1080；其他 120000 − 60000 → 3480；合计 4560。
     * 并入：96000 → 7080，少缴 2520 推荐单独。其他收入 0 时并入税额 0，推荐并入、少缴 1080。
     */
    @Test
    fun bonusComparesBothMethods() {
        segment(2)
        formInput(R.id.ll_bonus_form, 0, "36000")
        formInput(R.id.ll_bonus_form, 1, "120000")
        val columns = a.findViewById<View>(R.id.bonus_columns)
        // Column A is separate taxation and B is merged. Bonus take-home is 36,000 − 1,080 =
        // 34,920, and 36,000 − (7,080 − 3,480) = 32,400.
        assertEquals(
            listOf("单独计税", "并入综合所得", "全年税额", "¥4,560.00", "¥7,080.00", "奖金到手", "¥34,920.00", "¥32,400.00"),
            texts(columns),
        )
        assertEquals("推荐「单独计税」，可少缴 ¥2,520.00", text(R.id.tv_bonus_conclusion))
        // With other income 0, the recommendation flips to merging.
        formInput(R.id.ll_bonus_form, 1, "0")
        assertEquals("推荐「并入综合所得」，可少缴 ¥1,080.00", text(R.id.tv_bonus_conclusion))
    }

    /** 「涨 20%」把 15000 调到 18000 并保存；「不变」回到 15000。 */
    @Test
    fun scenarioChipRescalesSalary() {
        // Chip 4 is the +20% scenario and chip 2 the unchanged one; the chosen chip is marked
        // selected.
        child(R.id.ll_scenarios, 4).performClick()
        assertEquals("¥18,000.00", text(R.id.tv_gross_amount))
        // Rescaling writes the new salary to CalcPrefs, not only to the display.
        assertEquals(18000.0, CalcPrefs.monthlySalary, 0.0)
        assertTrue(child(R.id.ll_scenarios, 4).isSelected)
        child(R.id.ll_scenarios, 2).performClick()
        assertEquals("¥15,000.00", text(R.id.tv_gross_amount))
        assertEquals(15000.0, CalcPrefs.monthlySalary, 0.0)
    }

    /** 房贷 1000 与租房 1500 互斥：先开房贷，再开租房后房贷被关掉。 */
    @Test
    fun deductionChipSavesAndFillsSpecialRow() {
        // Chip 2 is the housing loan and chip 3 rent.
        child(R.id.ll_deduction_chips, 2).performClick()
        assertTrue(CalcPrefs.loadDeductionInput().housingLoanEnabled)
        assertEquals("1000", a.findViewById<View>(R.id.row_special).findViewById<EditText>(R.id.et_value).text.toString())
        // Turning rent on switches the loan off in the stored input, and the special row shows
        // rent alone.
        child(R.id.ll_deduction_chips, 3).performClick()
        val d = CalcPrefs.loadDeductionInput()
        assertEquals(listOf(true, false), listOf(d.rentEnabled, d.housingLoanEnabled))
        assertEquals("1500", a.findViewById<View>(R.id.row_special).findViewById<EditText>(R.id.et_value).text.toString())
        // The active chip's label gains a ✓ prefix.
        assertEquals("✓ 城市租房 +1.5k", (child(R.id.ll_deduction_chips, 3) as TextView).text.toString())
        assertEquals("已填专项附加扣除：每月 ¥1,500.00", text(R.id.tv_deduction_summary))
    }

    @Test
    fun helpDialogAndLinks() {
        a.findViewById<View>(R.id.iv_help).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.cmp_help_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Dismisses the help dialog before the later clicks.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        clickStarts(a.findViewById(R.id.ll_deduction_entry), Intent(a, DeductionActivity::class.java))
        clickStarts(a.findViewById(R.id.tv_reverse_edit), CalculatorActivity.intent(a, "reverse_salary"))
        val settle = a.findViewById<LinearLayout>(R.id.ll_settle_form)
        // The last child of the settlement and bonus forms is the link to the full settlement or
        // bonus screen.
        clickStarts(settle.getChildAt(settle.childCount - 1), Intent(a, SettlementActivity::class.java))
        val bonus = a.findViewById<LinearLayout>(R.id.ll_bonus_form)
        clickStarts(bonus.getChildAt(bonus.childCount - 1), Intent(a, AnnualBonusActivity::class.java))
        // The promo card opens the planner through the intent factory
        // DeductionPlannerActivity.intent.
        clickStarts(a.findViewById(R.id.tab_promo_card), DeductionPlannerActivity.intent(a))
    }
}
