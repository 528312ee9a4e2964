/*
 * Opens MainActivity, switches to the burden tab and checks the figures shown by its loan, social
 * insurance, car loan, deposit, housing fund, city comparison and retirement sections, and by its
 * summary. @Before finds the fragment tagged tag_burden before every test, and the helpers reach
 * forms by child index. type fills a field's field_input, pick opens a select field's dialog and
 * clicks an item, and tap clicks a segment child. The main looper is idled after navigation and
 * dialog actions, so posted transactions and dialog callbacks have run before views are read. rows
 * and columns turn result rows and compare columns into maps keyed by their visible label.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The burden tab, reached through the bottom navigation; figures follow the loan, social and deposit rules. */
@RunWith(RobolectricTestRunner::class)
class FixedBurdenFragmentTest {
    /**
     * Holds the fragment's view rather than the activity, so lookups stay inside the burden tab.
     */
    private lateinit var root: View

    @Before
    fun openTab() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.tab_burden).performClick()
        // Idling lets the tab switch's fragment transaction run before the tag lookup, whose !!
        // fails if the fragment is not yet added.
        idle()
        root = activity.supportFragmentManager.findFragmentByTag("tag_burden")!!.requireView()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Clicks the child-th child of a container, which is how segment options are chosen.
     */
    private fun tap(id: Int, child: Int) = (root.findViewById<ViewGroup>(id).getChildAt(child)).performClick()
    private fun input(form: Int, index: Int): EditText =
        root.findViewById<ViewGroup>(form).getChildAt(index).findViewById(R.id.field_input)
    private fun type(form: Int, index: Int, text: String) = input(form, index).setText(text)
    private fun text(id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Taps a select field (or city label) and picks item [item] in the dialog it opens. */
    private fun pick(view: View, item: Int) {
        view.performClick()
        idle()
        // The latest dialog is the one the click just opened; performItemClick with a view from
        // the adapter fires the list's item listener as a real tap would.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(item, null, list), item, item.toLong())
        idle()
    }

    /** ResultRenderer rows as label → value; a caption maps its text to "". */
    private fun rows(id: Int): Map<String, String> = (0 until root.findViewById<ViewGroup>(id).childCount)
        .map { root.findViewById<ViewGroup>(id).getChildAt(it) }
        .associate { v ->
            if (v is LinearLayout) (v.getChildAt(0) as TextView).text.toString() to (v.getChildAt(1) as TextView).text.toString()
            else (v as TextView).text.toString() to ""
        }

    /** Compare rows of an included view_compare_columns as label → (column A, column B). */
    private fun columns(id: Int): Map<String, Pair<String, String>> {
        // rows_container may hold views other than rows; only LinearLayout children are read, as
        // label, column A and column B.
        val c = root.findViewById<View>(id).findViewById<ViewGroup>(R.id.rows_container)
        return (0 until c.childCount).map { c.getChildAt(it) }.filterIsInstance<LinearLayout>().associate {
            fun t(i: Int) = (it.getChildAt(i) as TextView).text.toString()
            t(0) to (t(1) to t(2))
        }
    }

    @Test
    fun commercialLoanComparesBothMethods() {
        val cols = columns(R.id.loan_columns)
        // 1,000,000 at 3.5% over 30 years (defaults).
        assertEquals("¥4,490.45" to "¥5,694.45", cols["首月月供"])
        assertEquals("¥4,488.52" to "¥2,785.08", cols["末月月供"])
        assertEquals("¥616,560.07" to "¥526,457.92", cols["总利息"])
        assertEquals("¥1,616,560.07" to "¥1,526,457.92", cols["还款总额"])
        // The monthly gap is B's average payment less A's: 1,526,457.92 / 360 ≈ 4,240.16, minus
        // 4,490.45 gives −250.29; interest saved is 616,560.07 − 526,457.92 = 90,102.15.
        assertEquals("等额本金按月平均比等额本息每月相差 ¥-250.29，总利息少付 ¥90,102.15", text(R.id.tv_loan_conclusion))
    }

    @Test
    fun loanTypesModesAndRates() {
        // Loan type 1 hides the rate algorithm segment and gives lower payments than type 0 at the
        // same defaults.
        tap(R.id.segment_loan_type, 1)
        assertEquals(View.GONE, root.findViewById<View>(R.id.segment_rate_algo).visibility)
        assertEquals("¥4,135.57" to "¥5,152.78", columns(R.id.loan_columns)["首月月供"])
        tap(R.id.segment_loan_type, 2)
        // With type 2, field 1 is the fund part; at 400,000 the first payment lies between the
        // all-commercial and all-fund figures.
        type(R.id.ll_loan_form, 1, "400000")
        assertEquals("¥4,348.50" to "¥5,477.78", columns(R.id.loan_columns)["首月月供"])
        // A fund part as large as the whole loan runs wholly at the fund rate, as the fund type does.
        type(R.id.ll_loan_form, 1, "1000000")
        assertEquals("¥4,135.57" to "¥5,152.78", columns(R.id.loan_columns)["首月月供"])

        tap(R.id.segment_loan_type, 0)
        // Mode 1 switches the form to price-based input, with field 0 the price and field 1 the
        // area.
        tap(R.id.segment_loan_mode, 1)
        type(R.id.ll_loan_form, 0, "2000000")
        type(R.id.ll_loan_form, 1, "120")
        // 2,000,000 with 30% down → 1,400,000; the area does not change the loan.
        assertEquals("¥6,286.63", columns(R.id.loan_columns)["首月月供"]!!.first)

        tap(R.id.segment_loan_mode, 0)
        tap(R.id.segment_rate_algo, 1)
        // Rate algorithm 1 uses the rate the note shows, 3.15%.
        assertEquals("¥4,297.37", columns(R.id.loan_columns)["首月月供"]!!.first)
        assertTrue(text(R.id.tv_loan_rate_note).contains("3.15%"))
        tap(R.id.segment_rate_algo, 2)
        assertEquals("¥4,774.15", columns(R.id.loan_columns)["首月月供"]!!.first)
        // Under algorithm 2, field 1 is an offset that moves the rate; typing −20 brings the note
        // to 3.3%.
        type(R.id.ll_loan_form, 1, "-20")
        assertTrue(text(R.id.tv_loan_rate_note).contains("3.3%"))
    }

    /** Typed amount and years survive the form's rebuild on a rate switch: 800,000 over 25 years at 3.15%. */
    @Test
    fun loanFormKeepsWhatWasTyped() {
        type(R.id.ll_loan_form, 0, "800000")
        type(R.id.ll_loan_form, 1, "25")
        tap(R.id.segment_rate_algo, 1)
        // Years was typed at index 1 but is read back at index 2, because the rebuilt form has a
        // different field order.
        assertEquals("800000" to "25", input(R.id.ll_loan_form, 0).text.toString() to input(R.id.ll_loan_form, 2).text.toString())
        assertEquals("¥3,856.40", columns(R.id.loan_columns)["首月月供"]!!.first)
    }

    @Test
    fun socialBaseIsClampedToCityLimits() {
        // Segment 1 shows the social block and hides the loan block.
        tap(R.id.segment_burden, 1)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_social_block).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.ll_loan_block).visibility)
        // The city is picked first because the base limits come from it, so the clamps below
        // depend on this choice.
        pick(input(R.id.ll_social_form, 1), 1)
        type(R.id.ll_social_form, 0, "5000")
        var r = rows(R.id.ll_social_results)
        assertEquals("¥7,384.00", r["缴费基数"])
        assertEquals("¥1,661.40", r["个人月缴合计"])
        // 5000 is under the floor, so the base becomes 7,384.00 and 1,661.40 is 22.5% of it; the
        // caption row explaining the clamp maps to an empty value.
        assertTrue(r.containsKey("工资低于当地缴费基数下限，已按下限 ¥7,384.00 计算"))
        type(R.id.ll_social_form, 0, "50000")
        r = rows(R.id.ll_social_results)
        // 50000 is over the ceiling and is clamped to 36,921.00, and the below-floor caption
        // disappears.
        assertEquals("¥36,921.00", r["缴费基数"])
        assertFalse(r.keys.any { it.startsWith("工资低于") })
    }

    @Test
    fun carLoanDepositAndFundWithdrawal() {
        tap(R.id.segment_burden, 2)
        assertEquals("¥2,930.21", rows(R.id.ll_car_results)["每月月供"])
        assertEquals("¥5,487.56", rows(R.id.ll_car_results)["总利息"])
        assertEquals("¥102,600.00", rows(R.id.ll_deposit_results)["到期本息"])
        assertEquals("2.6%", rows(R.id.ll_deposit_results)["存期收益率"])
        // Changing the deposit's select field 3 changes the computed interest.
        pick(input(R.id.ll_deposit_form, 3), 1)
        assertEquals("¥2,631.21", rows(R.id.ll_deposit_results)["到期利息"])

        tap(R.id.segment_burden, 3)
        // Balance 50,000, 2,000 a month, Beijing: rent capped at 2,000 a month.
        val expected = listOf("¥24,000.00" to "每月可提取", "¥50,000.00" to "一次性提取",
            "¥24,000.00" to "每月可提取", "¥50,000.00" to "一次性提取")
        // Fund select options 0–3 alternate: even ones pay 2,000 a month, 24,000 over the year,
        // and odd ones take the whole 50,000 balance at once.
        expected.forEachIndexed { i, (total, quotaLabel) ->
            pick(input(R.id.ll_fund_form, 3), i)
            val r = rows(R.id.ll_fund_results)
            assertEquals(total, r["可提取总额"])
            assertEquals(if (i % 2 == 0) "¥2,000.00" else "¥50,000.00", r[quotaLabel])
        }
    }

    @Test
    fun pickingCitiesChangesTheComparison() {
        // The two default cities charge the same, so the conclusion reports equality.
        assertEquals("两座城市个人每月缴费相同", text(R.id.tv_city_conclusion))
        // City labels open the same kind of list dialog as select fields, so pick works on them
        // too.
        pick(root.findViewById(R.id.tv_city_a), 3)
        pick(root.findViewById(R.id.tv_city_b), 4)
        val cols = root.findViewById<View>(R.id.city_columns)
        assertEquals("深圳", cols.findViewById<TextView>(R.id.tv_col_a_title).text.toString())
        assertEquals("杭州", cols.findViewById<TextView>(R.id.tv_col_b_title).text.toString())
        assertEquals("¥3,345.00" to "¥3,375.00", columns(R.id.city_columns)["个人月缴"])
        assertEquals("¥27,549.00" to "¥24,930.00", columns(R.id.city_columns)["基数上限"])
        // The gap is 3,375.00 − 3,345.00 = 30.00, phrased from the higher payer's side.
        assertEquals("杭州 个人每月比 深圳 多缴 ¥30.00", text(R.id.tv_city_conclusion))
    }

    @Test
    fun retirementDateAndPension() {
        assertEquals("2043 年 1 月", rows(R.id.ll_retire_when_results)["法定退休时间"])
        type(R.id.ll_retire_when_form, 1, "5")
        pick(input(R.id.ll_retire_when_form, 2), 1)
        val r = rows(R.id.ll_retire_when_results)
        // Field 1 and select field 2 move the old date to May 2030; adding 33 months gives
        // February 2033.
        assertEquals("2033 年 2 月", r["法定退休时间"])
        assertEquals("2030 年 5 月", r["原退休时间"])
        assertEquals("33 个月", r["延迟退休"])
        type(R.id.ll_retire_pension_form, 1, "10000")
        type(R.id.ll_retire_pension_form, 2, "300")
        assertEquals("¥2,500.00", rows(R.id.ll_retire_pension_results)["基础养老金（月）"])
        // The annual figure is the monthly one times 12: 2,500 × 12 = 30,000.
        assertEquals("¥30,000.00", rows(R.id.ll_retire_pension_results)["基础养老金（年）"])
    }

    /** A ticked row's check mark sits in the middle of its dot. */
    @Test
    fun checkMarkIsCentredOnTheDot() {
        val dot = root.findViewById<ViewGroup>(R.id.row_pick_loan).getChildAt(0) as ViewGroup
        val check = dot.getChildAt(1)
        assertEquals(View.VISIBLE, check.visibility)
        // The check mark's offsets must equal half the spare room on each axis; requiring left > 0
        // keeps a zero-size layout from passing.
        assertEquals((dot.width - check.width) / 2 to (dot.height - check.height) / 2, check.left to check.top)
        assertTrue(check.left > 0)
    }

    @Test
    fun summaryFollowsTheTickedRows() {
        val gauge = root.findViewById<View>(R.id.burden_gauge)
        // Loan 4,490.45 + social 3,375.00 + car 2,930.21 against 14,000 net (15,000 salary).
        assertEquals("¥10,795.66", text(R.id.tv_burden_total))
        // ratio is read by reflection from the gauge: 10,795.66 / 14,000 ≈ 0.7711.
        assertEquals(0.7711f, ReflectionHelpers.getField<Float>(gauge, "ratio"), 1e-4f)
        root.findViewById<View>(R.id.row_pick_car).performClick()
        assertFalse(CalcPrefs.isCarIncluded)
        // Unticking the car removes its 2,930.21: 10,795.66 − 2,930.21 = 7,865.45, and 7,865.45 /
        // 14,000 ≈ 0.5618; the tick state is saved in CalcPrefs.
        assertEquals("¥7,865.45", text(R.id.tv_burden_total))
        assertEquals("房贷 ¥4,490.45 · 社保 ¥3,375.00 · 车贷 —", text(R.id.tv_burden_desc))
        assertTrue(text(R.id.tv_burden_ratio).startsWith("占到手月薪 56.18"))
        assertEquals(0.5618f, ReflectionHelpers.getField<Float>(gauge, "ratio"), 1e-4f)
        root.findViewById<View>(R.id.row_pick_loan).performClick()
        root.findViewById<View>(R.id.row_pick_social).performClick()
        // With nothing ticked, the total and ratio are blank rather than ¥0.00.
        assertEquals("未勾选任何项目，勾选下方项目后计入汇总", text(R.id.tv_burden_desc))
        assertEquals("", text(R.id.tv_burden_total))
        assertEquals("", text(R.id.tv_burden_ratio))
    }
}
