/*
 * Hosts four bottom-navigation tabs, each a fragment that is hidden and shown in one container
 * rather than replaced. onCreate sets up edge-to-edge insets and wires each tab view to switchTab.
 * It then opens the salary tab, or after recreation restores the saved tab id and redraws only the
 * selection and decor. switchTab is the only method that changes the tab. It hides the other
 * tagged fragments, creates the chosen fragment on first use, and updates the decor and the
 * selection.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.widget.BottomNavTabView
import com.zalbebex.taxlog.util.SystemBars

class MainActivity : AppCompatActivity() {

    private data class Tab(
        val id: Int,
        val tag: String,
        val iconRes: Int,
        val labelRes: Int,
        val factory: () -> Fragment,
    )

    /**
     * Starts on the salary tab; onSaveInstanceState stores it under KEY_TAB_ID so recreation
     * reopens the same tab.
     */
    private var currentTabId: Int = R.id.tab_salary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        with(SystemBars) {
            this@MainActivity.enableEdgeToEdge()
        }
        setContentView(R.layout.activity_main)
        with(SystemBars) {
            findViewById<View>(R.id.fragment_container).applySystemBarInsets(
                top = true,
                asPadding = true,
            )
        }
        with(SystemBars) {
            findViewById<View>(R.id.bottom_nav_bar).applySystemBarInsets(
                bottom = true,
                asPadding = true,
            )
        }

        // 初始绑定 Tab 视图
        TABS.forEach { tab ->
            val tv = findViewById<BottomNavTabView>(tab.id)
            tv.bind(tab.iconRes, getString(tab.labelRes))
            tv.setOnClickListener { switchTab(tab.id) }
        }

        if (savedInstanceState == null) {
            switchTab(R.id.tab_salary)
        } else {
            // No transaction runs here because the fragment manager re-attaches the fragments with
            // their hidden state; only the views are refreshed.
            currentTabId =
                savedInstanceState.getInt(KEY_TAB_ID, R.id.tab_salary)
            updateNavSelection(currentTabId)
            updateMainDecor(currentTabId)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB_ID, currentTabId)
    }

    private fun switchTab(tabId: Int) {
        // An id with no entry in TABS leaves everything unchanged.
        val tag = tagFor(tabId) ?: return
        val existing = supportFragmentManager.findFragmentByTag(tag)
        // 点已选中的 Tab 时直接返回
        if (existing != null && existing.isVisible && currentTabId == tabId) return

        supportFragmentManager.beginTransaction().apply {
            ALL_TAGS.forEach {
                // Every other tab fragment is hidden, visible or not; tabs never opened have no
                // fragment, so the lookup returns null and they are skipped.
                supportFragmentManager.findFragmentByTag(it)?.takeIf { f -> f != existing }?.let { f -> hide(f) }
            }
            if (existing == null) {
                // The factory runs only on a tab's first visit; later visits show the same
                // instance, so its state survives tab switches.
                add(R.id.fragment_container, createFragment(tabId), tag)
            } else {
                show(existing)
            }
        }.commit()
        currentTabId = tabId
        updateMainDecor(tabId)
        updateNavSelection(tabId)
    }

    /** 按当前 Tab 切换主界面背景装饰图 */
    private fun updateMainDecor(tabId: Int) {
        // If the layout has no decor view, the method does nothing.
        val iv = findViewById<ImageView>(R.id.iv_main_decor) ?: return
        val resId = when (tabId) {
            R.id.tab_salary -> R.drawable.bg_tab_salary
            R.id.tab_sources -> R.drawable.bg_tab_sources
            R.id.tab_burden -> R.drawable.bg_tab_burden
            R.id.tab_profile -> R.drawable.bg_tab_profile
            else -> return
        }
        iv.setImageResource(resId)
    }

    private fun updateNavSelection(selectedTabId: Int) {
        TABS.forEach { tab ->
            findViewById<BottomNavTabView>(tab.id).isSelected = tab.id == selectedTabId
        }
    }

    /**
     * Throws for ids missing from TABS; switchTab checks tagFor first, so it only reaches this for
     * known ids.
     */
    private fun createFragment(tabId: Int): Fragment =
        TABS.firstOrNull { it.id == tabId }?.factory?.invoke()
            ?: error("Unknown tab id: $tabId")

    private fun tagFor(tabId: Int): String? =
        TABS.find { it.id == tabId }?.tag

    companion object {
        private const val KEY_TAB_ID = "key_tab_id"

        private val TABS: List<Tab> = listOf(
            Tab(R.id.tab_salary, "tag_salary", R.drawable.ic_tab_salary, R.string.tab_salary) {
                SalaryCompareFragment()
            },
            Tab(R.id.tab_sources, "tag_sources", R.drawable.ic_tab_sources, R.string.tab_sources) {
                IncomeSourcesFragment()
            },
            Tab(R.id.tab_burden, "tag_burden", R.drawable.ic_tab_burden, R.string.tab_burden) {
                FixedBurdenFragment()
            },
            Tab(R.id.tab_profile, "tag_profile", R.drawable.ic_tab_profile, R.string.tab_profile) {
                ProfileFragment()
            },
        )

        /**
         * Derived from TABS, so a new tab needs only a TABS entry, plus a matching view id in the
         * layout and a decor branch.
         */
        private val ALL_TAGS: List<String> = TABS.map { it.tag }
    }
}
