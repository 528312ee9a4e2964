/*
 * Drives DeductionActivity under Robolectric by typing into and toggling its item cards, then
 * reads each card's subtotal, the result rows and what CalcPrefs stored. The helpers find a card
 * by its index in items_container and then its field_input or switch_enabled, so the tests depend
 * on card order: 0 children, 1 infants, 3 serious illness, 4 housing loan and 5 rent, as the
 * inline notes show. The second test starts on MainActivity and captures the intent its deduction
 * entry starts. It then runs the editor on that intent, finishes it and resumes the main screen to
 * check the salary tab picks up the saved monthly total.
 */
package com.zalbebex.taxlog.ui.deduction

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeductionActivityTest {

    /**
     * Card i is the i-th direct child of items_container, so any change in card order shifts every
     * index used below.
     */
    private fun card(activity: DeductionActivity, i: Int): View =
        activity.findViewById<LinearLayout>(R.id.items_container).getChildAt(i)

    private fun input(card: View) = card.findViewById<EditText>(R.id.field_input)

    private fun switch(card: View) = card.findViewById<SwitchCompat>(R.id.switch_enabled)

    /** ResultRenderer row i's value text. */
    private fun total(activity: DeductionActivity, i: Int): String =
        ((activity.findViewById<LinearLayout>(R.id.total_container).getChildAt(i) as LinearLayout)
            .getChildAt(1) as TextView).text.toString()

    @Test
    fun editsAreTotalledAndSavedAndLoanAndRentExcludeEachOther() {
        // setup() takes the activity through create, start and resume, so the cards exist before
        // they are edited.
        val activity = Robolectric.buildActivity(DeductionActivity::class.java).setup().get()
        input(card(activity, 0)).setText("1")                    // 子女 1 人：2000 / 月
        input(card(activity, 3)).setText("25000")                // 大病医疗：25000 − 15000 = 10000 / 年
        val loan = switch(card(activity, 4))
        val rent = switch(card(activity, 5))
        // The loan is switched on first and then rent; turning rent on clicks the loan back off,
        // which the next assertion checks.
        loan.performClick()
        rent.performClick()                                      // 租金一档 1500，房贷随之关闭

        assertFalse(loan.isChecked)
        assertEquals(activity.getString(R.string.deduction_subtotal_annual, "¥10,000.00"),
            card(activity, 3).findViewById<TextView>(R.id.tv_item_subtotal).text.toString())
        // Row 0 is the monthly total, 2000 for the child plus 1500 rent; the illness amount is
        // yearly and stays out of it.
        assertEquals("¥3,500.00", total(activity, 0))
        assertEquals("¥52,000.00", total(activity, 1))           // 3500 × 12 + 10000
        // No save action is taken: reading CalcPrefs straight after the clicks already sees rent
        // on, loan off and one child.
        val saved = CalcPrefs.loadDeductionInput()
        assertTrue(saved.rentEnabled && !saved.housingLoanEnabled && saved.childCount == 1)

        loan.performClick()                                      // 房贷 1000，租金随之关闭
        assertFalse(rent.isChecked)
        // After the second loan click the monthly total is 2000 + 1000 = 3000; rent is off and the
        // illness amount is yearly.
        assertEquals(3000.0, CalcPrefs.loadDeductionMonthlyTotal(), 0.0)
    }

    @Test
    fun savedDeductionIsTheSalaryTabsSpecialDeductionOnResume() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        main.get().findViewById<View>(R.id.ll_deduction_entry).performClick()
        // nextStartedActivity pops the intent the deduction entry started, so the editor is built
        // from exactly that intent.
        val intent = shadowOf(main.get()).nextStartedActivity
        // Pausing and stopping the main activity before the editor runs, then restart().resume()
        // after finish(), walks the round trip so the salary tab reloads on resume.
        main.pause().stop()
        val editor = Robolectric.buildActivity(DeductionActivity::class.java, intent).setup().get()
        input(card(editor, 1)).setText("2")                      // 婴幼儿 2 人：4000 / 月
        editor.finish()
        main.restart().resume()

        val special = main.get().findViewById<View>(R.id.row_special).findViewById<EditText>(R.id.et_value)
        // The special row shows the plain number with no currency formatting.
        assertEquals("4000", special.text.toString())
    }
}
