/*
 * Hosts ProfileFragment alone in a themed AppCompatActivity and drives its phone binding, history
 * list, plan sync and menu. The history test seeds HistoryStore before host(), so the list is
 * built from it. The plan test seeds after hosting and uses pause().resume() to refresh. Started
 * activities are read back from the shadow's intent queue, dialogs are confirmed through their
 * positive button, and toasts are read as the latest toast text.
 */
package com.zalbebex.taxlog.ui.main

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.zalbebex.taxlog.BuildConfig
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.DeductionPlanRecord
import com.zalbebex.taxlog.store.DeductionPlanStore
import com.zalbebex.taxlog.store.HistoryRecord
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.ui.about.AboutActivity
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import com.zalbebex.taxlog.ui.login.LoginActivity
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import com.zalbebex.taxlog.ui.policy.PolicyActivity
import com.zalbebex.taxlog.ui.prefs.CalcPrefsActivity
import com.zalbebex.taxlog.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** The profile tab hosted alone in a plain activity. */
@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    /**
     * Kept as a controller, not just the activity, so tests can drive lifecycle steps such as
     * pause and resume.
     */
    private lateinit var controller: ActivityController<AppCompatActivity>
    private val activity get() = controller.get()

    private fun host() {
        controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set after building and before setup(), so it applies before the activity is
        // created.
        activity.setTheme(R.style.Theme_TaxCalc)
        controller.setup()
        // commitNow adds the fragment synchronously, so its views can be found as soon as host()
        // returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment()).commitNow()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = activity.findViewById<View>(id).performClick()
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
    private fun toast() = ShadowToast.getTextOfLatestToast().toString()

    @Test
    fun logsInThroughLoginResultAndLogsOutAfterConfirm() {
        host()
        assertEquals(activity.getString(R.string.profile_bind), text(R.id.tv_bind))
        click(R.id.tv_bind_action)
        // The bind action starts LoginActivity for a result; the test saves the login itself and
        // delivers RESULT_OK with the success extra.
        val login = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LoginActivity::class.java.name, login.component?.className)

        UserPrefs.saveLogin("13812345678")
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("extra_login_success", true))
        // The bound phone is shown masked, keeping the first three and last four digits.
        assertEquals("138****5678", text(R.id.tv_bind))

        click(R.id.tv_bind_action)
        // Logging out needs the dialog's confirmation; the click alone only asks.
        confirmDialog()
        assertFalse(UserPrefs.isLoggedIn)
        assertEquals(activity.getString(R.string.profile_bind), text(R.id.tv_bind))
    }

    @Test
    fun historyShowsNewestFirstReusesAndClears() {
        val now = System.currentTimeMillis()
        val home = mapOf("salary" to 20000.0, "social" to 2000.0, "months" to 6.0)
        // Records are 5 minutes, 2 hours and 10 seconds old, added out of order; the list sorts
        // newest first, whatever the insertion order.
        HistoryStore.add(HistoryRecord("home", "工资计算", "月薪 20000", now - 5 * 60_000L, home))
        HistoryStore.add(HistoryRecord("labor", "劳务报酬", "收入 5000", now - 2 * 3_600_000L, emptyMap()))
        HistoryStore.add(HistoryRecord("gone", "旧工具", "", now - 10_000L, emptyMap()))
        host()
        val rows = activity.findViewById<LinearLayout>(R.id.history_container)
        // record, gap, record, gap, record
        assertEquals(5, rows.childCount)
        // Records sit at even indices, with spacer views between them.
        val items = (0..2).map { rows.getChildAt(it * 2) }
        fun TextView.s() = text.toString()
        assertEquals(listOf("旧工具", "工资计算", "劳务报酬"), items.map { it.findViewById<TextView>(R.id.tv_title).s() })
        assertEquals(listOf("刚刚", "5 分钟前", "2 小时前"), items.map { it.findViewById<TextView>(R.id.tv_time).s() })

        // Reusing the home record writes its params back into CalcPrefs instead of opening a
        // screen; months comes back as an Int from 6.0.
        items[1].findViewById<View>(R.id.btn_reuse).performClick()
        assertEquals(20000.0, CalcPrefs.monthlySalary, 0.0)
        assertEquals(2000.0, CalcPrefs.socialInsuranceMonthly, 0.0)
        assertEquals(6, CalcPrefs.monthsPaid)

        // A known tool id opens CalculatorActivity with that id in extra_tool_id.
        items[2].findViewById<View>(R.id.btn_reuse).performClick()
        val calc = shadowOf(activity).nextStartedActivity
        assertEquals(CalculatorActivity::class.java.name, calc.component?.className)
        assertEquals("labor", calc.getStringExtra("extra_tool_id"))

        // An id no tool has shows the not-found toast instead.
        items[0].findViewById<View>(R.id.btn_reuse).performClick()
        assertEquals(activity.getString(R.string.calc_tool_not_found), toast())

        click(R.id.tv_history_clear)
        confirmDialog()
        // After confirmation the store and list are empty, the empty label shows and the clear
        // link hides.
        assertEquals(0, rows.childCount)
        assertTrue(HistoryStore.load().isEmpty())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tv_history_empty).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tv_history_clear).visibility)
    }

    @Test
    fun planSyncOpensPlannerWhenEmptyElseMarksEveryPlanSynced() {
        host()
        click(R.id.btn_refresh_ded_plans)
        // With no plans stored, the refresh button opens the planner instead of syncing.
        assertEquals(DeductionPlannerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        (1..4).forEach {
            DeductionPlanStore.upsert(
                DeductionPlanRecord("p$it", "规划$it", 20000.0, 15000.0, 1000.0, "本人扣", 1200.0, "", updatedAt = it.toLong())
            )
        }
        // pause().resume() makes the fragment reload plans upserted after it was hosted.
        controller.pause().resume()
        val shown = activity.findViewById<LinearLayout>(R.id.ded_plans_container)
        // Only three of the four plans are listed, highest updatedAt first, so 规划4 heads the list.
        assertEquals(3, shown.childCount)
        assertEquals("• 规划4（本人扣 · 省税 ¥1,200.00）", (shown.getChildAt(0) as TextView).text.toString())

        click(R.id.btn_refresh_ded_plans)
        // The sync finishes after a delay; advancing the main looper 400 ms lets it complete.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val plans = DeductionPlanStore.load()
        assertEquals(4, plans.size)
        assertTrue(plans.all { it.syncStatus == "SYNCED" })
        // All plans share one request id starting with SYNC-, and the toast counts all four, not
        // only the three shown.
        assertEquals(1, plans.map { it.requestId }.toSet().size)
        assertTrue(plans[0].requestId.startsWith("SYNC-"))
        assertEquals("已完成 4 份家庭扣除规划单核验", toast())
    }

    @Test
    fun menuOpensScreensAndFeedbackMailAndVersionLineShowsBuild() {
        host()
        val menu = activity.findViewById<LinearLayout>(R.id.menu_container)
        // entries at even indices, dividers between
        listOf(CalcPrefsActivity::class.java, PolicyActivity::class.java, AboutActivity::class.java).forEachIndexed { i, cls ->
            menu.getChildAt(i * 2).performClick()
            assertEquals(cls.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
        // Index 6 is the fourth entry, which opens a mailto view intent for feedback.
        menu.getChildAt(6).performClick()
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, mail.action)
        assertEquals("mailto", mail.data?.scheme)
        // The version line formats BuildConfig.VERSION_NAME into profile_version.
        assertEquals(activity.getString(R.string.profile_version, BuildConfig.VERSION_NAME), text(R.id.tv_version))
    }
}
