/*
 * Tests the repayment-schedule link on MainActivity's burden tab and the MortgageDetailActivity it
 * opens. burdenTab() builds MainActivity, switches to the burden tab and returns the activity
 * together with the tab fragment's view. Each test fills the loan form by child index, clicks the
 * schedule link, takes the started intent from the activity's shadow and builds the detail screen
 * from it. The checks cover the MortgageInput passed as an extra, the schedule rows and their sum
 * against the tab's total, the month labels, and a detail started with no extra, which must
 * finish.
 */
package com.zalbebex.taxlog.ui.mortgage

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.MortgageInput
import com.zalbebex.taxlog.tax.RepaymentMethod
import com.zalbebex.taxlog.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal

/** The burden tab's schedule link and the repayment detail it opens. */
@RunWith(RobolectricTestRunner::class)
class MortgageDetailActivityTest {

    /** MainActivity opened on the burden tab, with the tab's view. */
    private fun burdenTab(): Pair<MainActivity, View> {
        // setup() takes the activity through create, start and resume before the tab click.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tab_burden).performClick()
        // Draining the looper lets the tab switch complete before the fragment is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle()
        return main to main.supportFragmentManager.findFragmentByTag("tag_burden")!!.requireView()
    }

    @Test
    fun scheduleLinkOpensTheSameLoanAndItsScheduleAddsUp() {
        // Segment child 2 selects the combined loan, as the commercial-plus-fund summary checked
        // later shows.
        val (main, root) = burdenTab()
        (root.findViewById<ViewGroup>(R.id.segment_loan_type).getChildAt(2)).performClick()
        val form = root.findViewById<ViewGroup>(R.id.ll_loan_form)
        // Writes text into form field i. Here index 1 is the fund part and index 3 is the term in
        // years.
        fun type(i: Int, s: String) = form.getChildAt(i).findViewById<TextView>(R.id.field_input).setText(s)
        type(1, "400000")
        type(3, "5")
        // Finds the row in the tab's loan columns whose label is 还款总额 and keeps its value text.
        // first throws if no row has that label.
        val tabTotal = root.findViewById<View>(R.id.loan_columns).findViewById<ViewGroup>(R.id.rows_container)
            .let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
            .filterIsInstance<LinearLayout>().first { (it.getChildAt(0) as TextView).text == "还款总额" }
            .let { (it.getChildAt(1) as TextView).text.toString() }

        root.findViewById<View>(R.id.tv_loan_schedule).performClick()
        val intent = shadowOf(main).nextStartedActivity
        @Suppress("DEPRECATION")
        val input = intent.getSerializableExtra(MortgageDetailActivity.EXTRA_INPUT) as MortgageInput
        // The other inputs keep their defaults: a 1,000,000 total at 3.5%, and the fund part at
        // 2.85%.
        assertEquals(MortgageInput(1_000_000.0, 3.5, 5, RepaymentMethod.EQUAL_PAYMENT, 400_000.0, 2.85, 0), input)

        val detail = Robolectric.buildActivity(MortgageDetailActivity::class.java, intent).setup().get()
        val schedule = detail.findViewById<ViewGroup>(R.id.schedule_container)
        // Header row plus 60 periods.
        assertEquals(61, schedule.childCount)
        // Column 1 of each period row is the payment. Commas are stripped so BigDecimal can parse
        // it.
        val payments = (1 until schedule.childCount).map {
            BigDecimal(((schedule.getChildAt(it) as ViewGroup).getChildAt(1) as TextView).text.toString().replace(",", ""))
        }
        assertEquals(BigDecimal("18075.89"), payments.first())
        assertEquals("¥1,084,553.51", tabTotal)
        // BigDecimal.equals also compares scale. The summed payments and the tab's total must both
        // carry two decimals, as well as the same value.
        assertEquals(BigDecimal(tabTotal.removePrefix("¥").replace(",", "")), payments.reduce(BigDecimal::add))
        // Row 60 is the last of the 60 periods, and column 4 is its remaining balance.
        val lastRemaining = ((schedule.getChildAt(60) as ViewGroup).getChildAt(4) as TextView).text
        assertEquals("0.00", lastRemaining)
        val summary = detail.findViewById<TextView>(R.id.tv_summary).text.toString()
        assertTrue(summary.contains("商贷 ¥600,000.00（年利率 3.5%）+ 公积金 ¥400,000.00（年利率 2.85%）"))
        // compare = true: totals of both methods.
        val results = detail.findViewById<ViewGroup>(R.id.result_container)
        assertEquals(7, results.childCount)
        // With both methods listed, the fifth result row starts the equal-principal block.
        assertEquals("等额本金 · 首月月供", ((results.getChildAt(4) as ViewGroup).getChildAt(0) as TextView).text)
    }

    /** A combined loan whose fund part is the whole loan: the detail prices it at the fund rate. */
    @Test
    fun allFundCombinedLoanTakesTheFundRate() {
        val (main, root) = burdenTab()
        (root.findViewById<ViewGroup>(R.id.segment_loan_type).getChildAt(2)).performClick()
        // The fund part is set to the whole 1,000,000, so the commercial part is zero.
        root.findViewById<ViewGroup>(R.id.ll_loan_form).getChildAt(1).findViewById<TextView>(R.id.field_input).setText("1000000")
        root.findViewById<View>(R.id.tv_loan_schedule).performClick()
        val detail = Robolectric.buildActivity(MortgageDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val first = (detail.findViewById<ViewGroup>(R.id.schedule_container).getChildAt(1) as ViewGroup).getChildAt(1) as TextView
        assertEquals("4,135.57", first.text.toString())
    }

    /** First payment in November: periods 1, 2, 3 fall in 11月, 12月, 1月. */
    @Test
    fun firstPaymentMonthNamesEachPeriodsMonth() {
        val (main, root) = burdenTab()
        // On the default loan type, form field 2 is the first payment month. Here it is set to
        // November.
        root.findViewById<ViewGroup>(R.id.ll_loan_form).getChildAt(2).findViewById<TextView>(R.id.field_input).setText("11")
        root.findViewById<View>(R.id.tv_loan_schedule).performClick()
        val detail = Robolectric.buildActivity(MortgageDetailActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val schedule = detail.findViewById<ViewGroup>(R.id.schedule_container)
        val periods = (1..3).map { ((schedule.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() }
        // Each period label is the period number, a newline, then its month. It wraps from 12月 to
        // 1月.
        assertEquals(listOf("1\n11月", "2\n12月", "3\n1月"), periods)
    }

    @Test
    fun withoutALoanTheDetailCloses() {
        // This intent carries no EXTRA_INPUT.
        val intent = Intent(RuntimeEnvironment.getApplication(), MortgageDetailActivity::class.java)
        val detail = Robolectric.buildActivity(MortgageDetailActivity::class.java, intent).setup().get()
        // Because isFinishing is true right after setup, the activity must call finish() while it
        // is being created.
        assertTrue(detail.isFinishing)
    }
}
