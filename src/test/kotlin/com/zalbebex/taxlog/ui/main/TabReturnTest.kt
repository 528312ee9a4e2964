/*
 * Robolectric tests that drive MainActivity's tabs and the screens they start, then check that a
 * tab shows values saved elsewhere once it is shown again. tab() clicks a tab button and drains
 * the main looper; root() and the smaller helpers find views inside a fragment by its tag. away()
 * records the intent a click starts and pauses and stops MainActivity. It then runs the started
 * activity with that intent, lets the test edit it, destroys it, and restarts and resumes
 * MainActivity. Assertions read both the views and CalcPrefs, which is where the other screens'
 * edits are expected to land.
 */
package com.zalbebex.taxlog.ui.main

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.ui.deduction.DeductionActivity
import com.zalbebex.taxlog.ui.prefs.CalcPrefsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Tabs are hidden and shown, not resumed: each must show what another screen or tab saved meanwhile. */
@RunWith(RobolectricTestRunner::class)
class TabReturnTest {

    /**
     * JUnit creates a new test-class instance for each test method, so each test gets its own
     * MainActivity that has already been created, started and resumed.
     */
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so each use reads the controller's current activity.
     */
    private val a get() = main.get()

    private fun tab(id: Int) {
        a.findViewById<View>(id).performClick()
        // Draining the main looper runs whatever the click posted, so the shown fragment is in
        // place before the next lookup.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The !! fails the test with a NullPointerException if no fragment has this tag. requireView
     * throws if the fragment exists but has no view.
     */
    private fun root(tag: String) = a.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    private fun text(tag: String, id: Int) = root(tag).findViewById<TextView>(id).text.toString()
    /**
     * Each salary row is its own view holding an et_value field, so the row id picks which value
     * to read or type into.
     */
    private fun salaryRow(id: Int) = root("tag_salary").findViewById<View>(id).findViewById<EditText>(R.id.et_value)
    /**
     * Reads chip i in the deduction chip strip. The cast fails if that child is not a TextView.
     */
    private fun chip(i: Int) = root("tag_salary").findViewById<LinearLayout>(R.id.ll_deduction_chips).getChildAt(i) as TextView

    /** Clicks [v], runs the screen it starts with [edit] while MainActivity waits behind it, then returns. */
    private fun <T : Activity> away(v: View, cls: Class<T>, edit: (T) -> Unit) {
        v.performClick()
        // nextStartedActivity takes the intent recorded by the click, so the other screen is built
        // from exactly what MainActivity sent.
        val intent = shadowOf(a).nextStartedActivity
        // MainActivity is put into the background before the other screen is set up, as it would
        // be when a new activity covers it.
        main.pause().stop()
        val other = Robolectric.buildActivity(cls, intent).setup()
        edit(other.get())
        other.pause().stop().destroy()
        // restart() and resume() run MainActivity's return callbacks, and these are what must
        // reload the saved values.
        main.restart().resume()
    }

    /**
     * Reads the field_input editor of the i-th child in a form container on any activity.
     */
    private fun formInput(activity: Activity, container: Int, i: Int) =
        activity.findViewById<ViewGroup>(container).getChildAt(i).findViewById<EditText>(R.id.field_input)

    /** 2 children + 1 infant saved in the editor: both chips show ✓, and the loan chip keeps them (7000). */
    @Test
    fun chipsFollowTheDeductionEditor() {
        // No save button is clicked, so the assertions depend on the editor storing each field as
        // soon as it is typed.
        away(root("tag_salary").findViewById(R.id.tv_deduction_edit), DeductionActivity::class.java) {
            formInput(it, R.id.items_container, 0).setText("2")
            formInput(it, R.id.items_container, 1).setText("1")
        }
        assertTrue(chip(0).text.startsWith("✓") && chip(1).text.startsWith("✓"))
        // Chip 2 is the housing-loan chip. Clicking it must keep the child and infant counts the
        // editor saved.
        chip(2).performClick()
        val d = CalcPrefs.loadDeductionInput()
        assertEquals(listOf(2, 1, 1), listOf(d.childCount, d.infantCount, if (d.housingLoanEnabled) 1 else 0))
        // This is read right after the chip click with no tab switch, so the special-deduction row
        // must refresh from the click itself.
        assertEquals("7000", salaryRow(R.id.row_special).text.toString())
    }

    /** Preferences 18000, 6 months, social 1800: 67200 → 4200 less 56000 → 3080 = 1120; net 15080. */
    @Test
    fun salaryTabFollowsPreferences() {
        tab(R.id.tab_profile)
        // The first entry in the profile tab's menu opens CalcPrefsActivity.
        away(root("tag_profile").findViewById<ViewGroup>(R.id.menu_container).getChildAt(0), CalcPrefsActivity::class.java) {
            formInput(it, R.id.form_container, 0).setText("18000")
            formInput(it, R.id.form_container, 1).setText("6")
            // Form index 3 is social insurance. Index 2, the city, is left as it was.
            formInput(it, R.id.form_container, 3).setText("1800")
        }
        tab(R.id.tab_salary)
        assertEquals("18000", salaryRow(R.id.row_salary).text.toString())
        assertEquals("1800", salaryRow(R.id.row_social).text.toString())
        assertEquals("6", root("tag_salary").findViewById<View>(R.id.field_months).findViewById<EditText>(R.id.field_input).text.toString())
        // The net amount is formatted with a ¥ prefix, thousands grouping and two decimals.
        assertEquals("¥15,080.00", text("tag_salary", R.id.tv_net_amount))
    }

    /** Salary 15000 → 25000: 10795.66 over net 14000, then over net 21000. */
    @Test
    fun burdenRatioFollowsTheSalaryTab() {
        tab(R.id.tab_burden)
        // With the default salary of 15000, 10795.66 / 14000 = 0.77112, which is shown as 77.11%.
        assertTrue(text("tag_burden", R.id.tv_burden_ratio).contains("77.11%"))
        tab(R.id.tab_salary)
        // The new salary is only typed in. Switching tabs is what must make the burden tab
        // recompute.
        salaryRow(R.id.row_salary).setText("25000")
        tab(R.id.tab_burden)
        // 10795.66 / 21000 = 0.51408, which is shown as 51.41%.
        assertTrue(text("tag_burden", R.id.tv_burden_ratio).contains("51.41%"))
    }

    /** The salary record shown on the profile tab is the one the salary tab saved last, and reuse writes it. */
    @Test
    fun profileHistoryFollowsTheSalaryTab() {
        // Opening the profile tab first creates its fragment, so the later switch back tests the
        // shown-again path and not first creation.
        tab(R.id.tab_profile)
        tab(R.id.tab_salary)
        salaryRow(R.id.row_salary).setText("25000")
        tab(R.id.tab_profile)
        // Child 0 of the history list is checked as the record written by the latest salary
        // change.
        val item = root("tag_profile").findViewById<ViewGroup>(R.id.history_container).getChildAt(0)
        assertTrue(item.findViewById<TextView>(R.id.tv_summary).text.contains("¥21,000.00"))
        item.findViewById<View>(R.id.btn_reuse).performClick()
        // Reuse must write the record's salary, 25000, back into CalcPrefs.
        assertEquals(25000.0, CalcPrefs.monthlySalary, 0.0)
    }
}
