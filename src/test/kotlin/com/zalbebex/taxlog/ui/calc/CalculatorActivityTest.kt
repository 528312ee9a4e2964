/*
 * Robolectric tests that drive CalculatorActivity for each tool id. Each test opens the screen
 * with an intent, types into form fields or picks a dialog option by index, and reads the label
 * and value pairs drawn in result_container. The expected values are hand calculations given in
 * the comments. Field and option indexes follow each tool's form order, so reordering a form
 * breaks these tests. The last two tests check saving to HistoryStore and the toast and finish on
 * an unknown id.
 */
package com.zalbebex.taxlog.ui.calc

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.SalaryInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Each tool through the calculator screen: type into its form, read the rows it draws. */
@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    private lateinit var activity: CalculatorActivity

    /**
     * The tool id travels in the intent built by CalculatorActivity.intent, and setup runs the
     * activity through resume.
     */
    private fun open(id: String) {
        activity = Robolectric.buildActivity(
            CalculatorActivity::class.java, CalculatorActivity.intent(RuntimeEnvironment.getApplication(), id)
        ).setup().get()
    }

    /**
     * Position i in form_container is the i-th field of the open tool's form.
     */
    private fun input(i: Int): EditText =
        activity.findViewById<LinearLayout>(R.id.form_container).getChildAt(i).findViewById(R.id.field_input)

    private fun type(vararg entries: Pair<Int, String>) = entries.forEach { (i, s) -> input(i).setText(s) }

    /** Opens field [i]'s SelectDialog and picks option [option]. */
    private fun pick(i: Int, option: Int) {
        input(i).performClick()
        // The field's click opens an AlertDialog. Its list is used to simulate a tap on an item.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(option, null, list), option, option.toLong())
    }

    /** (label, value) of every non-caption result row, in order. */
    private fun rows(): List<Pair<String, String>> {
        val box = activity.findViewById<LinearLayout>(R.id.result_container)
        // Only LinearLayout children count as rows; other children, such as captions, are skipped.
        return (0 until box.childCount).mapNotNull { box.getChildAt(it) as? LinearLayout }
            .map { (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString() }
    }

    /**
     * Returns the first match, so duplicate labels return only the earliest row, and a missing
     * label throws NoSuchElementException.
     */
    private fun row(label: String) = rows().first { it.first == label }.second

    @Test
    fun labor() {
        open("labor")
        // 3000 is at most 4000, so the flat 800 is deducted: 2200 × 20% = 440.
        type(0 to "3000")
        assertEquals("¥800.00", row("减除费用额"))
        assertEquals("¥2,200.00", row("计税基数"))
        assertEquals("¥440.00", row("预计预扣税额"))
        type(0 to "30000") // 24000 × 30% − 2000
        assertEquals("¥5,200.00", row("预计预扣税额"))
        assertEquals("30.0%", row("预扣比例"))
    }

    @Test
    fun manuscript() {
        open("manuscript")
        type(0 to "10000")
        // The deduction is 20% of 10000, and the 70% reduction then applies to the 8000 left.
        assertEquals("¥2,000.00", row("减除费用额"))
        assertEquals("¥5,600.00", row("收入额（减按 70%）"))
        assertEquals("¥1,120.00", row("预计预扣税额"))
    }

    @Test
    fun royalty() {
        open("royalty")
        type(0 to "50000") // 40000 × 20%, no progressive labour rate
        // Under the labour rates the same 40000 would give 40000 × 40% − 7000 = 9000.
        assertEquals("¥8,000.00", row("预计预扣税额"))
    }

    @Test
    fun business() {
        open("business")
        type(0 to "350000", 1 to "150000") // 200000 × 20% − 10500
        assertEquals("¥200,000.00", row("应纳税所得额"))
        assertEquals("¥29,500.00", row("预计应缴税额"))
    }

    @Test
    fun dividend() {
        open("dividend")
        type(0 to "5000")
        // A flat 20% with no deduction, and the take-home is 5000 − 1000.
        assertEquals("¥1,000.00", row("预计应缴税额"))
        assertEquals("¥4,000.00", row("预计到手金额"))
    }

    @Test
    fun incidental() {
        open("incidental")
        type(0 to "20000")
        // A flat 20% of 20000.
        assertEquals("¥4,000.00", row("预计应缴税额"))
    }

    @Test
    fun reverseSalary() {
        open("reverse_salary")
        type(0 to "10000", 1 to "3", 2 to "2000", 3 to "1000")
        val gross = row("反推税前月薪").removePrefix("¥").replace(",", "").toDouble()
        val net = ComprehensiveIncomeCalculator.cumulativeWithholding(SalaryInput(gross, 3, 2000.0, 1000.0)).netIncome
        // The gross is parsed back from the formatted row and run forward for month 3. The 0.02
        // tolerance covers the cent rounding of the displayed gross.
        assertEquals(10000.0, net, 0.02)
    }

    @Test
    fun social() {
        open("social")
        pick(0, 1) // 上海
        type(1 to "10000", 2 to "7")
        assertEquals("¥1,750.00", row("个人月缴合计")) // 800 + 200 + 50 + 700
        assertEquals("¥3,366.00", row("单位月缴合计")) // 1600 + 1000 + 50 + 16 + 700
    }

    @Test
    fun fundWithdraw() {
        open("fund_withdraw")
        pick(0, 2) // 偿还房贷提取
        type(2 to "50000", 3 to "3000")
        // The quota equals the 3000 monthly deposit typed in field 3, and the total is 12 months
        // of it.
        assertEquals("¥3,000.00", row("每月提取额度"))
        assertEquals("¥36,000.00", row("可提取总额"))
    }

    @Test
    fun deposit() {
        open("deposit")
        type(0 to "100000", 1 to "2", 2 to "24")
        // Simple interest: 100000 × 2% × 24 ÷ 12 years.
        assertEquals("¥4,000.00", row("利息总额"))
        pick(3, 1) // 按月复利：100000 × ((1 + 0.02 / 12)^24 − 1)
        assertEquals("¥4,077.61", row("利息总额"))
        assertEquals("¥104,077.61", row("到期本息"))
    }

    @Test
    fun carLoan() {
        open("car_loan")
        type(0 to "100000", 1 to "6", 2 to "12")
        // Annuity payment for 100000 at 6% ÷ 12 per month over 12 months. Total interest is
        // 8606.64 × 12 − 100000 = 3279.68.
        assertEquals("¥8,606.64", row("每期月供"))
        assertEquals("¥3,279.68", row("总利息"))
    }

    @Test
    fun retirementAge() {
        open("retirement_age")
        type(0 to "1970", 1 to "6")
        // The original date is June 2030, 65 months after January 2025: 1 + 65 ÷ 4 = 17, giving
        // November 2031.
        assertEquals("2031 年 11 月", row("法定退休年月")) // 男 60 岁，延迟 17 个月
        pick(2, 1) // 原 50 岁女职工：每 2 个月延迟 1 个月
        type(0 to "1980")
        // Only the year changes, to 1980. The original date is June 2030 again: 1 + 65 ÷ 2 = 33,
        // giving March 2033.
        assertEquals("33 个月", row("延迟月数"))
        assertEquals("2033 年 3 月", row("法定退休年月"))
    }

    @Test
    fun pension() {
        open("pension")
        // Field 0 is left as it is; 180 months is 15 years.
        type(1 to "10000", 2 to "180") // 10000 × 15 年 × 1%
        assertEquals("¥1,500.00", row("估算月养老金"))
        // The annual figure is 12 times the monthly 1500.
        assertEquals("¥18,000.00", row("估算年养老金"))
    }

    @Test
    fun calendar() {
        open("calendar")
        // This screen needs no input; the rows appear as soon as it opens.
        assertEquals("每月 1 日至 15 日", row("每月申报期"))
        assertEquals("次年 3 月 1 日至 6 月 30 日", row("年度汇算期"))
    }

    @Test
    fun rateTable() {
        open("rate_table")
        val rows = rows()
        // The label 10.0% 档 occurs in several tables, so whole pairs are matched rather than using
        // row(). The three checks cover the annual, monthly and business tables.
        assertTrue(rows.contains("10.0% 档" to "超过 ¥36,000.00 至 ¥144,000.00 ｜ 速算扣除 ¥2,520.00"))
        assertTrue(rows.contains("10.0% 档" to "超过 ¥3,000.00 至 ¥12,000.00 ｜ 速算扣除 ¥210.00"))
        assertTrue(rows.contains("20.0% 档" to "超过 ¥90,000.00 至 ¥300,000.00 ｜ 速算扣除 ¥10,500.00"))
    }

    @Test
    fun saveToHistory() {
        open("labor")
        type(0 to "3000")
        activity.findViewById<TextView>(R.id.btn_save).performClick()
        assertEquals(activity.getString(R.string.calc_saved_to_history), ShadowToast.getTextOfLatestToast())
        // single() requires exactly one saved record, which depends on storage starting empty for
        // this test.
        val record = HistoryStore.load().single()
        assertEquals("labor" to "劳务报酬", record.toolId to record.title)
        assertEquals("预计预扣税额 ¥440.00", record.summary)
        // The typed text is stored as a Double under the key income.
        assertEquals(mapOf("income" to 3000.0), record.params)
    }

    @Test
    fun unknownToolFinishes() {
        // An unknown id shows the not-found toast and finishes the activity during setup.
        open("nope")
        assertEquals(activity.getString(R.string.calc_tool_not_found), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }
}
