/*
 * Checks that CalcPrefsActivity writes each form field into CalcPrefs as it changes, and that the
 * reset dialog restores the defaults in both the prefs and the form. The form children by index
 * are: 0 salary, 1 months paid, 2 city picker, 3 social insurance, 4 fund rate.
 */
package com.zalbebex.taxlog.ui.prefs

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator.PROFILES
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalcPrefsActivityTest {

    @Test
    fun editedFieldsAreWhatCalcPrefsReturnsAndResetBringsDefaultsBack() {
        val activity = Robolectric.buildActivity(CalcPrefsActivity::class.java).setup().get()
        val form = activity.findViewById<LinearLayout>(R.id.form_container)
        fun input(i: Int) = form.getChildAt(i).findViewById<EditText>(R.id.field_input)
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("15000", input(0).text.toString())

        input(0).setText("22000")
        input(1).setText("10")
        // Clicking the city field opens a list dialog, and item 1 is 上海.
        input(2).performClick()
        dialog().listView.let { it.performItemClick(it.adapter.getView(1, null, it), 1, 1L) }
        // no rate saved yet: the fund field follows the new city (上海 7%)
        assertEquals("7", input(4).text.toString())
        input(3).setText("3000")
        // The fund rate is typed as a percent, 10, and stored as the fraction 0.10.
        input(4).setText("10")
        assertEquals(22000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(10, CalcPrefs.monthsPaid)
        assertEquals("上海", CalcPrefs.cityName)
        assertEquals(3000.0, CalcPrefs.socialInsuranceMonthly, 0.0)
        assertEquals(0.10, CalcPrefs.housingFundRate, 1e-9)

        activity.findViewById<View>(R.id.btn_reset).performClick()
        // Reset asks for confirmation first, and only the positive button applies it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Draining the looper runs the reset work posted by the dialog before the prefs are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(15000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(12, CalcPrefs.monthsPaid)
        assertEquals(PROFILES.first().cityName, CalcPrefs.cityName)
        assertEquals(0.0, CalcPrefs.socialInsuranceMonthly, 0.0)
        assertEquals(0.12, CalcPrefs.housingFundRate, 1e-9)
        // The form itself refreshes to the defaults, with the city shown as the first profile's
        // name.
        assertEquals(listOf("15000", "12", "北京", "0", "12"), (0..4).map { input(it).text.toString() })
    }
}
