/*
 * Builds the profile tab from local stores: an account line, recent calculation history with
 * one-tap reuse, up to three household deduction plans, and a fixed menu of other screens.
 * onViewCreated binds views and click handlers once. onResume then re-reads UserPrefs,
 * HistoryStore and DeductionPlanStore and rebuilds the changing rows, so changes made in other
 * activities appear on return. The login result callback, the sync callback and the dialog
 * confirmations call the same refresh methods instead of editing views directly.
 */
package com.zalbebex.taxlog.ui.main

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.zalbebex.taxlog.BuildConfig
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.net.mock.MockApiClient
import com.zalbebex.taxlog.net.mock.MockSyncStatus
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.store.DeductionPlanStore
import com.zalbebex.taxlog.store.HistoryRecord
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tool.ToolRegistry
import com.zalbebex.taxlog.ui.about.AboutActivity
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import com.zalbebex.taxlog.ui.login.LoginActivity
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import com.zalbebex.taxlog.ui.policy.PolicyActivity
import com.zalbebex.taxlog.ui.prefs.CalcPrefsActivity
import com.zalbebex.taxlog.ui.widget.TabPromoCard
import com.zalbebex.taxlog.ui.widget.enableCardRipple
import com.zalbebex.taxlog.util.UserPrefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * “我的”Fragment。
 * - 账户绑定状态展示与登录/登出入口
 * - 常用计算一键再算的历史记录（来自 [HistoryStore]）
 * - 跳转到偏好配置、政策、关于、意见反馈页面
 */
class ProfileFragment : Fragment() {

    /**
     * These lateinit views are assigned only in onViewCreated, so refreshAccount and
     * refreshHistory check view first; touching them earlier would throw.
     */
    private lateinit var tvBind: TextView
    private lateinit var tvBindAction: TextView
    private lateinit var historyContainer: LinearLayout
    private lateinit var historyEmpty: TextView
    private lateinit var historyClear: TextView
    private lateinit var menuContainer: LinearLayout

    /**
     * Lazy, so requireContext runs only on first use, after attachment; this inflater builds the
     * history and menu rows.
     */
    private val inflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }

    /** 登录页返回登录成功时刷新账户信息。 */
    private val loginLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK &&
            result.data?.getBooleanExtra("extra_login_success", false) == true
        ) {
            // Runs only when the result is OK and the success extra is true; a cancelled login
            // leaves the account line unchanged here.
            refreshAccount()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_profile, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The promo card opens the deduction planner, the same screen the sync button opens when
        // no plans exist.
        TabPromoCard.bind(
            view.findViewById(R.id.tab_promo_card),
            R.drawable.img_tab_promo_profile,
            R.string.tab_promo_archive_title,
            R.string.tab_promo_archive_subtitle,
            { startActivity(DeductionPlannerActivity.intent(requireContext())) }
        )

        tvBind = view.findViewById(R.id.tv_bind)
        tvBindAction = view.findViewById(R.id.tv_bind_action)
        historyContainer = view.findViewById(R.id.history_container)
        historyEmpty = view.findViewById(R.id.tv_history_empty)
        historyClear = view.findViewById(R.id.tv_history_clear)
        menuContainer = view.findViewById(R.id.menu_container)

        // The action reads UserPrefs.isLoggedIn at click time, so it always matches the state that
        // refreshAccount uses to set its label.
        tvBindAction.setOnClickListener {
            if (UserPrefs.isLoggedIn) showLogoutConfirm() else openLogin()
        }

        historyClear.enableCardRipple()
        historyClear.setOnClickListener { confirmClearHistory() }

        // The menu is static, so it is built once per view rather than on every resume.
        buildMenu()

        // 同步家庭扣除规划单；没有规划单时进入规划页
        view.findViewById<View>(R.id.btn_refresh_ded_plans).setOnClickListener {
            // Plans are loaded when the button is tapped, so the empty-or-sync choice reflects the
            // store's current contents.
            val all = DeductionPlanStore.load()
            if (all.isEmpty()) {
                startActivity(DeductionPlannerActivity.intent(requireContext()))
            } else {
                // Only the plan count is sent. When the callback runs, every plan loaded before
                // the call is marked SYNCED with the response's requestId, and the list is
                // redrawn. The isAdded check keeps requireContext from throwing if the fragment
                // has left.
                MockApiClient.refreshPlansSync(all.size) { resp ->
                    if (!isAdded) return@refreshPlansSync
                    all.forEach { DeductionPlanStore.updateSyncState(it.id, MockSyncStatus.SYNCED, resp.requestId) }
                    refreshDeductionPlans()
                    Toast.makeText(requireContext(), resp.message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // 版本号（从 BuildConfig 拿）
        val tvVersion = view.findViewById<TextView>(R.id.tv_version)
        tvVersion.text = getString(R.string.profile_version, BuildConfig.VERSION_NAME)
    }

    override fun onResume() {
        super.onResume()
        // All three sections are rebuilt on every resume, which is how history saved in the
        // calculator or plans saved in the planner show up here.
        refreshSections()
    }

    /**
     * MainActivity hides and shows the tabs, so onResume does not run when this tab comes back;
     * the sections are rebuilt here as onResume does (e.g. a salary record changed on its tab).
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) refreshSections()
    }

    private fun refreshSections() {
        refreshAccount()
        refreshHistory()
        refreshDeductionPlans()
    }

    /**
     * Looks up the container through the nullable view, so calling this without a view does
     * nothing. Each call clears and redraws the list. If five plans are saved, only the first
     * three in store order are shown, and each opens the planner.
     */
    fun refreshDeductionPlans() {
        val container = view?.findViewById<LinearLayout>(R.id.ded_plans_container) ?: return
        container.removeAllViews()
        val all = DeductionPlanStore.load()
        if (all.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text = "暂无家庭扣除规划单，点击下方插画卡立即规划夫妻最优分摊"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
            }
            container.addView(tv)
            return
        }
        // 展示前 3 条
        all.take(3).forEach { r ->
            val tv = TextView(requireContext()).apply {
                text = "• ${r.title}（${r.bestSplitLabel} · 省税 ¥${Money.format(r.familyTaxSaved)}）"
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                // Padding is given in raw pixels, not dp.
                setPadding(0, 6, 0, 6)
                setOnClickListener { startActivity(DeductionPlannerActivity.intent(requireContext())) }
            }
            container.addView(tv)
        }
    }

    private fun refreshAccount() {
        if (view == null) return
        if (UserPrefs.isLoggedIn) {
            // With a nickname the line reads "nick · masked phone"; with an empty nickname only
            // the masked phone is shown.
            val masked = UserPrefs.maskPhone(UserPrefs.getUserPhone())
            val nick = UserPrefs.getNickname()
            tvBind.text = if (nick.isNotEmpty()) "$nick · $masked" else masked
            tvBindAction.setText(R.string.profile_bind_logout)
        } else {
            tvBind.setText(R.string.profile_bind)
            tvBindAction.setText(R.string.profile_bind_action)
        }
    }

    private fun openLogin() {
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // Launching through loginLauncher sends the result to the callback above instead of being
        // ignored.
        loginLauncher.launch(intent)
    }

    private fun showLogoutConfirm() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_logout_confirm_title)
            .setMessage(R.string.profile_logout_confirm_message)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                UserPrefs.clear()
                // After UserPrefs.clear, this redraw shows the logged-out labels, and the next tap
                // on the action opens login.
                refreshAccount()
                Toast.makeText(requireContext(), R.string.profile_logout_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun refreshHistory() {
        if (view == null) return
        val list = HistoryStore.load()
        // The empty hint and the clear button are never visible together.
        historyEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        historyClear.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE

        // Gaps go only between items: three records give record, gap, record, gap, record.
        historyContainer.removeAllViews()
        list.forEachIndexed { idx, record ->
            if (idx > 0) historyContainer.addView(cardGap())
            historyContainer.addView(createHistoryItem(record))
        }
    }

    private fun createHistoryItem(record: HistoryRecord): View {
        // The row is inflated against historyContainer with attachToRoot false, so it gets
        // LinearLayout params while the caller adds it.
        val v = inflater.inflate(R.layout.view_profile_history_item, historyContainer, false)
        v.findViewById<TextView>(R.id.tv_title).text = record.title
        v.findViewById<TextView>(R.id.tv_summary).text = record.summary
        v.findViewById<TextView>(R.id.tv_time).text = relativeTime(record.timestamp)
        v.findViewById<ImageView>(R.id.iv_icon).setImageResource(iconFor(record.toolId))

        v.findViewById<TextView>(R.id.btn_reuse).setOnClickListener { reuse(record) }
        return v
    }

    /**
     * Salary-tab records (TOOL_SALARY) and tool ids not found in ToolRegistry both fall back to the
     * salary icon.
     */
    private fun iconFor(toolId: String): Int = when (toolId) {
        SalaryCompareFragment.TOOL_SALARY -> R.drawable.ic_tab_salary
        else -> ToolRegistry.find(toolId)?.iconRes ?: R.drawable.ic_tab_salary
    }

    /**
     * 一键再算：
     * - 主页记录：把入参回填到 [CalcPrefs]。
     * - 计算器记录：直接 open [CalculatorActivity] 进入该工具表单。
     */
    private fun reuse(record: HistoryRecord) {
        // Uses the nullable context and returns quietly if the fragment is detached.
        val ctx = context ?: return
        // A salary-tab record only writes values back to CalcPrefs, then shows a toast, and does
        // not navigate. A missing key is skipped. Months are truncated to Int, so 11.0 becomes 11.
        if (record.toolId == SalaryCompareFragment.TOOL_SALARY) {
            record.params[SalaryCompareFragment.HISTORY_KEY_SALARY]?.let { CalcPrefs.monthlySalary = it }
            record.params[SalaryCompareFragment.HISTORY_KEY_SOCIAL]?.let { CalcPrefs.socialInsuranceMonthly = it }
            record.params[SalaryCompareFragment.HISTORY_KEY_MONTHS]?.let { CalcPrefs.monthsPaid = it.toInt() }
            Toast.makeText(ctx, R.string.profile_history_reused, Toast.LENGTH_SHORT).show()
            return
        }
        // For a tool id no longer in ToolRegistry, the user sees the not-found toast instead of a
        // failed launch.
        val spec = ToolRegistry.find(record.toolId)
        if (spec == null) {
            Toast.makeText(ctx, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(CalculatorActivity.intent(ctx, spec.id))
    }

    private fun confirmClearHistory() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.profile_history_clear)
            .setMessage(R.string.profile_history_clear_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                HistoryStore.clear()
                // After the store is cleared, this redraw shows the empty hint and hides the clear
                // button.
                refreshHistory()
                Toast.makeText(requireContext(), R.string.profile_history_cleared, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }

    private fun relativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        // Examples: 30 s is "just now", and so is a future timestamp because its diff is negative.
        // 45 min gives 45 minutes ago. 90 min (5,400,000 ms) divided by 3,600,000 gives 1 hour
        // ago. 24 h or more falls through to a month-day date with no year.
        val diff = now - timestamp
        return when {
            diff < 60_000L -> getString(R.string.time_just_now)
            diff < 60 * 60_000L -> getString(R.string.time_minutes_ago, (diff / 60_000L).toInt())
            diff < 24 * 60 * 60_000L -> getString(R.string.time_hours_ago, (diff / (60 * 60_000L)).toInt())
            else -> {
                // A new formatter is made on each call, so no SimpleDateFormat instance is shared.
                val sdf = SimpleDateFormat("M月d日", Locale.getDefault())
                sdf.format(Date(timestamp))
            }
        }
    }

    private fun buildMenu() {
        // List order is the on-screen order of the menu.
        val entries = listOf(
            MenuEntry(R.string.profile_prefs_title, R.string.profile_prefs_desc) {
                startActivity(Intent(requireContext(), CalcPrefsActivity::class.java))
            },
            MenuEntry(R.string.profile_policy_title, R.string.profile_policy_desc) {
                startActivity(Intent(requireContext(), PolicyActivity::class.java))
            },
            MenuEntry(R.string.profile_about_title, R.string.profile_about_desc) {
                startActivity(Intent(requireContext(), AboutActivity::class.java))
            },
            MenuEntry(R.string.profile_feedback_title, R.string.profile_feedback_desc) {
                sendFeedbackMail()
            }
        )

        // Clearing first means a recreated view does not get duplicate rows.
        menuContainer.removeAllViews()
        entries.forEachIndexed { idx, entry ->
            if (idx > 0) {
                // A 1-pixel divider colored R.color.divider goes between entries, never before the
                // first.
                val divider = View(requireContext()).apply {
                    setBackgroundColor(ContextCompat.getColor(context, R.color.divider))
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 1
                    )
                }
                menuContainer.addView(divider)
            }
            menuContainer.addView(createMenuItem(entry))
        }
    }

    /**
     * Pairs a title and a summary string resource with the action run when the row is tapped.
     */
    private class MenuEntry(
        @StringRes val titleRes: Int,
        @StringRes val summaryRes: Int,
        val onClick: () -> Unit
    )

    private fun createMenuItem(entry: MenuEntry): View {
        val v = inflater.inflate(R.layout.view_profile_menu_item, menuContainer, false)
        v.findViewById<TextView>(R.id.tv_title).setText(entry.titleRes)
        v.findViewById<TextView>(R.id.tv_summary).setText(entry.summaryRes)
        /**
         * The ripple is applied before the click listener, so the whole row shows touch feedback.
         */
        v.enableCardRipple()
        v.setOnClickListener { entry.onClick() }
        return v
    }

    /**
     * “意见反馈”用 mailto Intent 拉起系统邮箱；没有邮箱应用时提示。
     */
    private fun sendFeedbackMail() {
        val subject = getString(R.string.feedback_mail_subject, BuildConfig.VERSION_NAME)
        // The mailto has no recipient, only a subject. Uri.encode percent-encodes the subject,
        // which contains the version name, so spaces and Chinese text survive in the query.
        val uri = Uri.parse("mailto:?subject=" + Uri.encode(subject))
        // ACTION_VIEW with no app that handles mailto throws at startActivity; the catch turns
        // that into a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            Toast.makeText(requireContext(), R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A full-width vertical spacer whose height comes from the element_gap dimension, used only
     * between history rows.
     */
    private fun cardGap(): View = View(requireContext()).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.element_gap)
        )
    }
}
