/*
 * Robolectric test of the annual bonus screen. It fills the four form fields and reads the result
 * rows and the recommendation text, for one case where standalone taxation wins and one where
 * merging wins.
 */
package com.zalbebex.taxlog.ui.bonus

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnnualBonusActivityTest {

    @Test
    fun recommendsTheCheaperMethodWithTheDifference() {
        val activity = Robolectric.buildActivity(AnnualBonusActivity::class.java).setup().get()
        val form = activity.findViewById<LinearLayout>(R.id.form_container)
        // Each form child wraps its EditText under the shared id field_input.
        fun field(i: Int) = form.getChildAt(i).findViewById<EditText>(R.id.field_input)
        // Reads the value TextView, the second child, of result row i.
        fun value(i: Int) = ((activity.findViewById<LinearLayout>(R.id.result_container).getChildAt(i) as LinearLayout)
            .getChildAt(1) as TextView).text.toString()
        val recommend = activity.findViewById<TextView>(R.id.tv_recommend)

        // 奖金 36000 单独：36000 ÷ 12 = 3000 适用 3%，税 1080；其他收入 120000 − 60000 = 60000，税 3480。
        // 并入：156000 − 60000 = 96000，税 9600 − 2520 = 7080，比单独（4560）多 2520。
        field(0).setText("36000")
        // No button is pressed, so results have to refresh on each text change for these asserts
        // to see them.
        field(1).setText("120000")
        field(2).setText("0")
        field(3).setText("0")
        assertEquals("¥4,560.00", value(0))
        assertEquals("¥34,920.00", value(1))
        assertEquals("¥7,080.00", value(2))
        // 36000 − (7080 − 3480) = 32400. Only the extra tax that merging adds comes off the bonus.
        assertEquals("¥32,400.00", value(3))
        assertEquals(activity.getString(R.string.bonus_recommend_standalone, "¥2,520.00"), recommend.text.toString())

        // 无其他收入：并入后 36000 − 60000 < 0 不纳税，单独计税仍缴 1080。
        field(1).setText("0")
        // The merged tax becomes zero once the other income drops to 0.
        assertEquals("¥0.00", value(2))
        assertEquals("¥36,000.00", value(3))
        assertEquals(activity.getString(R.string.bonus_recommend_merged, "¥1,080.00"), recommend.text.toString())
    }
}
