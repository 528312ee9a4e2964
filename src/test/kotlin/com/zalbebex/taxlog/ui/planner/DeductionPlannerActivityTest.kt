/*
 * Tests DeductionPlannerActivity, whose split strategies recompute as the form changes. The tests
 * also cover how "apply" writes into CalcPrefs and how saved plans move through DeductionPlanStore
 * with a sync status that changes only after the main looper advances. The helpers reach views by
 * child index: the form fields, the housing segment, and each plan row, where child 0 is the
 * summary text and child 2 holds the action buttons, found by label. Assertions such as single()
 * and a count of 2 need the store to start empty in each test.
 */
package com.zalbebex.taxlog.ui.planner

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.net.mock.MockSyncStatus
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.DeductionPlanRecord
import com.zalbebex.taxlog.store.DeductionPlanStore
import com.zalbebex.taxlog.tax.RentTier
import com.zalbebex.taxlog.ui.widget.SegmentedView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeductionPlannerActivityTest {

    /**
     * The activity is lazy so a test can seed DeductionPlanStore before the first view access
     * builds it.
     */
    private val activity by lazy { Robolectric.buildActivity(DeductionPlannerActivity::class.java).setup().get() }

    /** Types into the form field at [index]: 0 self salary, 1 spouse salary, 2 children. */
    private fun type(index: Int, value: String) =
        activity.findViewById<LinearLayout>(R.id.planner_form_container).getChildAt(index)
            .findViewById<EditText>(R.id.field_input).setText(value)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    /**
     * Housing segment children by index: 2 is the 1500 rent used in the first test, and 3 gives
     * rent at RentTier.TIER_2.
     */
    private fun housing(index: Int) = activity.findViewById<SegmentedView>(R.id.segment_housing).getChildAt(index).performClick()
    /**
     * Advances the looper clock by 500 ms, which runs the delayed sync work these tests wait for.
     */
    private fun sync() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    private fun plans() = activity.findViewById<LinearLayout>(R.id.plans_container)
    private fun planText(i: Int) = ((plans().getChildAt(i) as LinearLayout).getChildAt(0) as TextView).text.toString()

    private fun action(i: Int, label: String) {
        // Child 2 of a plan row holds its action buttons. first throws if no button has the label.
        val actions = (plans().getChildAt(i) as LinearLayout).getChildAt(2) as LinearLayout
        (0 until actions.childCount).map { actions.getChildAt(it) as TextView }.first { it.text == label }.performClick()
    }

    @Test
    fun strategiesFollowSalariesChildrenHousingAndElderly() {
        // 本人 20000（社保 3600）、配偶 8000（社保 1440）、1 孩 + 租房 1500：共享扣除 3500/月。
        // 基线 11160 + 561.6；全归本人 → 6960 + 561.6，省 4200；各半 → 9060 + 0；全归配偶 → 11160 + 0。
        type(0, "20000"); type(1, "8000"); type(2, "1")
        housing(2)
        val rows = activity.findViewById<LinearLayout>(R.id.split_strategies_container)
        // Rows are strategies A, B and C, each showing savings against the baseline of 11721.6. A
        // gives 11721.6 − 7521.6 = 4200, B gives 11721.6 − 9060 = 2661.6, and C gives 11721.6 −
        // 11160 = 561.6.
        val saved = (0 until 3).map { ((rows.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString().substringAfter("¥") }
        assertEquals(listOf("4,200.00", "2,661.60", "561.60"), saved)
        assertEquals("家庭年省税 ¥4,200.00", text(R.id.tv_best_split_headline))
        // The detail must name the best strategy and its monthly self deduction of 3500.
        assertTrue(text(R.id.tv_best_split_detail).contains("方案 A") && text(R.id.tv_best_split_detail).contains("¥3,500.00"))

        // 双方各 10000、2 孩 + 租房 1500（5500/月）：各扣一半最省 2 × (1320 − 162) = 2316。
        type(0, "10000"); type(1, "10000"); type(2, "2")
        assertEquals("家庭年省税 ¥2,316.00", text(R.id.tv_best_split_headline))
        assertTrue(text(R.id.tv_best_split_detail).contains("方案 B"))
        // 本人再扣赡养老人 3000 后只剩 200/月应税：全部给配偶省 72 + 1320 − 72 = 1320，最优改为方案 C。
        activity.findViewById<SwitchCompat>(R.id.switch_elderly).isChecked = true
        assertEquals("家庭年省税 ¥1,320.00", text(R.id.tv_best_split_headline))
        assertTrue(text(R.id.tv_best_split_detail).contains("方案 C"))
    }

    @Test
    fun applyWritesChildrenHousingAndElderlyIntoPrefs() {
        type(2, "3")
        // Rent tier 2 replaces the default housing loan, which is why housingLoanEnabled is
        // expected to be false.
        housing(3)
        activity.findViewById<SwitchCompat>(R.id.switch_elderly).isChecked = true
        click(R.id.btn_apply_to_prefs)
        val input = CalcPrefs.loadDeductionInput()
        assertEquals(3, input.childCount)
        assertTrue(input.rentEnabled && input.elderlyEnabled)
        assertFalse(input.housingLoanEnabled)
        assertEquals(RentTier.TIER_2, input.rentTier)
    }

    @Test
    fun saveSyncsAndAFailedPlanCanBeRetried() {
        click(R.id.btn_save_plan)
        // Right after saving, before the looper advances, the stored plan is still SYNCING.
        assertEquals("SYNCING", DeductionPlanStore.load().single().syncStatus)
        sync()
        val synced = DeductionPlanStore.load().single()
        assertEquals("SYNCED", synced.syncStatus)
        // Save syncs give request ids starting with DED-. The refresh test expects SYNC- instead.
        assertTrue(synced.requestId.startsWith("DED-"))
        assertTrue(planText(0).contains("已同步 · ${synced.requestId}"))
        // 默认表单 15000 / 12000、1 孩 + 房贷 1000：全归本人与各半都省 3600，平局取方案 A（本人月扣 3000）。
        assertEquals(3600.0, synced.familyTaxSaved, 0.001)
        assertEquals(3000.0, synced.recommendedSelfMonthlyDed, 0.001)
        assertTrue(synced.bestSplitLabel.startsWith("方案 A"))

        // Turning this on makes the next save's sync end as SYNC_FAILED.
        activity.findViewById<SwitchCompat>(R.id.switch_sim_fail).isChecked = true
        click(R.id.btn_save_plan)
        sync()
        val plans = DeductionPlanStore.load()
        assertEquals(2, plans.size)
        // The failed plan is both first in the store and plan row 0, so the newest plan comes
        // first in each.
        assertEquals("SYNC_FAILED", plans.first().syncStatus)
        assertTrue(planText(0).contains("同步失败"))
        action(0, "重试同步")
        sync()
        assertEquals("SYNCED", DeductionPlanStore.load().first().syncStatus)
    }

    @Test
    fun refillTakesThePlanBackAndDeleteRemovesIt() {
        activity.findViewById<EditText>(R.id.et_plan_name).setText("租房方案")
        type(0, "20000")
        activity.findViewById<EditText>(R.id.et_evidence_memo).setText("租房合同")
        click(R.id.btn_save_plan)
        sync()
        // The fields are cleared and changed so the refill is visible in every field it restores.
        activity.findViewById<EditText>(R.id.et_plan_name).setText("")
        type(0, "9000")
        activity.findViewById<EditText>(R.id.et_evidence_memo).setText("")

        action(0, "回填")
        assertEquals("租房方案", text(R.id.et_plan_name))
        assertEquals("20000", (activity.findViewById<LinearLayout>(R.id.planner_form_container).getChildAt(0)
            .findViewById<EditText>(R.id.field_input)).text.toString())
        assertEquals("租房合同", text(R.id.et_evidence_memo))
        // 回填后再保存覆盖原规划单。
        click(R.id.btn_save_plan)
        sync()
        // Saving a refilled plan must update it in place, so the store still holds one plan.
        assertEquals(1, DeductionPlanStore.load().size)

        action(0, "删除")
        assertTrue(DeductionPlanStore.load().isEmpty())
        // Deleting the last plan must show the empty-list label.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_plans_empty).visibility)
    }

    @Test
    fun refreshMarksEveryPlanSynced() {
        listOf("a", "b").forEach {
            // Two failed records are seeded before the activity is first touched, so it loads them
            // when it is built.
            DeductionPlanStore.upsert(DeductionPlanRecord(it, it, 0.0, 0.0, 0.0, "", 0.0, "", MockSyncStatus.SYNC_FAILED.name))
        }
        click(R.id.tv_refresh_sync)
        sync()
        assertTrue(DeductionPlanStore.load().all { it.syncStatus == "SYNCED" && it.requestId.startsWith("SYNC-") })
        // The toast reports how many plans the refresh checked.
        assertEquals("已完成 2 份家庭扣除规划单核验", ShadowToast.getTextOfLatestToast())
        assertTrue(planText(0).contains("已同步"))
    }
}
