/*
 * Tests SettlementActivity's annual reconciliation: income, taxable amount, rate, tax, and whether
 * the result is a refund or a payment against the prepaid tax. The tests also check that the
 * settlement and annual-bonus screens annualise their prefilled wages and social insurance the
 * same way. CalcPrefs is set before each activity is built, because the prefill is read at
 * creation.
 */
package com.zalbebex.taxlog.ui.settlement

import android.app.Activity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.ui.bonus.AnnualBonusActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettlementActivityTest {

    @Test
    fun refundAndTaxToPayFollowThePrepaidTax() {
        CalcPrefs.monthlySalary = 10000.0                        // 全年工资 10000 × 12 = 120000，社保与专项为 0
        val activity = Robolectric.buildActivity(SettlementActivity::class.java).setup().get()
        val form = activity.findViewById<LinearLayout>(R.id.form_container)
        val rows = activity.findViewById<LinearLayout>(R.id.result_container)
        fun field(i: Int) = form.getChildAt(i).findViewById<EditText>(R.id.field_input)
        // Returns row i as a pair of its label text and its value text.
        fun row(i: Int) = (rows.getChildAt(i) as LinearLayout).let {
            (it.getChildAt(0) as TextView).text.toString() to (it.getChildAt(1) as TextView).text.toString()
        }
        val verdict = activity.findViewById<TextView>(R.id.tv_verdict)

        assertEquals("120000", field(0).text.toString())
        field(6).setText("5000")                                 // 已预缴
        // 应纳税所得额 120000 − 60000 = 60000；60000 × 10% − 2520 = 3480
        assertEquals("¥60,000.00", row(2).second)
        assertEquals("10%", row(3).second)
        assertEquals("¥3,480.00", row(5).second)
        // Tax 3480 minus 5000 prepaid is −1520, so the row switches to its refund label with 1520.
        assertEquals(activity.getString(R.string.settlement_row_refund) to "¥1,520.00", row(7))
        assertEquals(activity.getString(R.string.settlement_verdict_refund, "¥1,520.00"), verdict.text.toString())

        field(1).setText("10000")                                // 劳务 10000 × 80% = 8000：所得 68000，税 4280
        field(6).setText("3000")
        // Row 0 is total income: 120000 in wages plus 8000 from the service income.
        assertEquals("¥128,000.00", row(0).second)
        // Tax 4280 minus 3000 prepaid is 1280 still owed, so the row uses its pay label.
        assertEquals(activity.getString(R.string.settlement_row_pay) to "¥1,280.00", row(7))
        assertEquals(activity.getString(R.string.settlement_verdict_pay, "¥1,280.00"), verdict.text.toString())
    }

    /** Settlement and bonus screens annualise wages and social insurance alike with 12, whatever the months paid. */
    @Test
    fun prefillsAnnualiseWagesAndSocialAlike() {
        CalcPrefs.monthlySalary = 10000.0
        CalcPrefs.socialInsuranceMonthly = 1000.0
        CalcPrefs.monthsPaid = 6
        // Builds a fresh activity of the given class and reads the requested form fields.
        fun fields(cls: Class<out Activity>, vararg i: Int) = Robolectric.buildActivity(cls).setup().get()
            .findViewById<LinearLayout>(R.id.form_container)
            .let { form -> i.map { form.getChildAt(it).findViewById<EditText>(R.id.field_input).text.toString() } }
        // 10000 × 12 = 120000 and 1000 × 12 = 12000, even though monthsPaid is 6.
        assertEquals(listOf("120000", "12000"), fields(SettlementActivity::class.java, 0, 4))
        assertEquals(listOf("120000", "12000"), fields(AnnualBonusActivity::class.java, 1, 2))
    }
}
