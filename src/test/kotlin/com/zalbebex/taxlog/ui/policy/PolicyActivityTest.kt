/*
 * Tests PolicyActivity's city comparison card and its link to the deduction planner. pick()
 * chooses an item from the most recent AlertDialog's list by building that item's view from the
 * adapter and calling performItemClick. Each city button opens such a dialog.
 */
package com.zalbebex.taxlog.ui.policy

import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PolicyActivityTest {

    private val activity by lazy { Robolectric.buildActivity(PolicyActivity::class.java).setup().get() }
    /**
     * The content container is looked up lazily, after the lazy activity has been built.
     */
    private val container by lazy { activity.findViewById<LinearLayout>(R.id.content_container) }

    private fun pick(index: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(index, null, list), index, index.toLong())
    }

    @Test
    fun pickingBothCitiesRedrawsTheComparison() {
        val card = container.getChildAt(0) as LinearLayout
        val buttons = card.getChildAt(1) as LinearLayout
        val rows = card.getChildAt(2) as LinearLayout
        // Picking index 2 for the first city and index 4 for the second gives 广州 and 杭州, as the
        // title check shows.
        buttons.getChildAt(0).performClick(); pick(2)
        buttons.getChildAt(1).performClick(); pick(4)

        assertEquals("广州  vs  杭州", (card.getChildAt(0) as TextView).text.toString())
        // The comparison is redrawn as five rows, with social base first and the personal fund
        // rate last.
        assertEquals(5, rows.childCount)
        assertEquals("社保基数下限：¥5,284 vs ¥4,462", (rows.getChildAt(0) as TextView).text.toString())
        assertEquals("公积金（个人）：5.0% vs 12.0%", (rows.getChildAt(4) as TextView).text.toString())
    }

    @Test
    fun deductionCardOpensThePlanner() {
        // 子元素：对比卡、间隔、家庭扣除卡……；卡内第三行是直达入口。
        val card = container.getChildAt(2) as LinearLayout
        // This click must start DeductionPlannerActivity, which is read back from the recorded
        // intent.
        card.getChildAt(2).performClick()
        assertEquals(DeductionPlannerActivity::class.java.name,
            shadowOf(activity).nextStartedActivity.component?.className)
    }
}
