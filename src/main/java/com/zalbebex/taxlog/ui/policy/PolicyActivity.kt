/*
 * Builds an information page with a card comparing two cities' social insurance and housing fund
 * figures, followed by three fixed policy cards. onContentReady creates every view once and stores
 * the city-pair title and the row container in fields. renderComparison rebuilds only those rows
 * from cityAIndex and cityBIndex, both on first display and whenever a city picker returns a
 * choice. addPolicyCard appends a spacer and a card to the page, with an optional tappable action
 * line; the deduction card uses it to open the family deduction planner.
 */
package com.zalbebex.taxlog.ui.policy

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.planner.DeductionPlannerActivity
import com.zalbebex.taxlog.ui.widget.SelectDialog

/**
 * 五险一金城市对比 + 家庭专项扣除直达入口 + LPR/年终奖政策。
 */
class PolicyActivity : BaseCalcActivity() {

    /**
     * Both views are assigned in onContentReady before the first renderComparison call.
     * renderComparison writes into them on every refresh, so they must exist before any picker
     * callback runs.
     */
    private lateinit var tvCityPair: TextView
    private lateinit var compareContainer: LinearLayout
    /**
     * These are indexes into SocialInsuranceCalculator.PROFILES and default to its first two
     * entries. Nothing stops A and B from pointing at the same city.
     */
    private var cityAIndex: Int = 0
    private var cityBIndex: Int = 1

    override fun layoutRes(): Int = R.layout.activity_info_page
    override fun titleRes(): Int = R.string.policy_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        val container = findViewById<LinearLayout>(R.id.content_container)
        findViewById<TextView>(R.id.tv_summary).text =
            "选择任意两座城市对比五险一金基数上下限与个人/单位缴存比例，并直达家庭扣除规划。"

        val profiles = SocialInsuranceCalculator.PROFILES
        // With fewer than two profiles the default index 1 would be out of range, so the page
        // stops here. It then shows only the summary, with no comparison card and no policy cards.
        if (profiles.size < 2) return

        // ===== 城市比较模块 =====
        val compareCard = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_result_card)
            val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
            setPadding(pad, pad, pad, pad)
        }
        tvCityPair = TextView(this).apply { setTextAppearance(R.style.TextAppearance_TaxCalc_Title) }
        compareCard.addView(tvCityPair)

        val cityBar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        // The names keep the order of PROFILES, so the index a dialog returns maps straight back
        // to a profile.
        val cityNames = profiles.map { it.cityName }
        val btnA = TextView(this).apply {
            text = "切换城市 A"
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setTextColor(ContextCompat.getColor(context, R.color.brand_600))
            // The 24 px right padding is the only spacing between the two horizontal buttons.
            setPadding(0, 0, 24, 0)
            setOnClickListener {
                // The current index is passed so the dialog opens on the city already chosen. The
                // callback stores the new index and redraws both cities, not just city A.
                SelectDialog.show(this@PolicyActivity, "选择城市 A", cityNames, cityAIndex) { i ->
                    cityAIndex = i; renderComparison()
                }
            }
        }
        val btnB = TextView(this).apply {
            text = "切换城市 B"
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            setTextColor(ContextCompat.getColor(context, R.color.brand_600))
            setOnClickListener {
                // Mirrors city A but writes cityBIndex, so the two selections change
                // independently.
                SelectDialog.show(this@PolicyActivity, "选择城市 B", cityNames, cityBIndex) { i ->
                    cityBIndex = i; renderComparison()
                }
            }
        }
        cityBar.addView(btnA); cityBar.addView(btnB)
        compareCard.addView(cityBar)

        compareContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        }
        compareCard.addView(compareContainer)
        container.addView(compareCard)

        // ===== 政策卡片 =====
        // 1. 家庭专项附加扣除（直达入口）
        addPolicyCard(
            container,
            getString(R.string.policy_item_deduction),
            getString(R.string.policy_item_deduction_desc) +
                    "\n\n点击下方按钮进入「家庭专项扣除规划」测算夫妻最优分摊。",
            actionLabel = "打开家庭扣除规划 →",
            onAction = { startActivity(DeductionPlannerActivity.intent(this)) }
        )

        // 2. LPR
        addPolicyCard(
            container,
            getString(R.string.policy_item_lpr, Money.format(3.50)),
            getString(
                R.string.policy_item_lpr_desc,
                Money.format(2.85),
                Money.format(3.325)
            )
        )

        // 3. 年终奖
        addPolicyCard(
            container,
            getString(R.string.policy_item_bonus),
            getString(R.string.policy_item_bonus_desc)
        )

        // This must come after tvCityPair and compareContainer are assigned, or the lateinit
        // fields would throw.
        renderComparison()
    }

    /**
     * Reads both profiles at call time, so it always reflects the latest picks. Each row shows
     * city A's value first, then city B's.
     */
    private fun renderComparison() {
        val a = SocialInsuranceCalculator.PROFILES[cityAIndex]
        val b = SocialInsuranceCalculator.PROFILES[cityBIndex]
        tvCityPair.text = "${a.cityName}  vs  ${b.cityName}"
        // Clearing the old rows first makes each render replace the five rows instead of adding
        // more.
        compareContainer.removeAllViews()
        val rows = listOf(
            "社保基数下限：¥${Money.format(a.baseLower, false)} vs ¥${Money.format(b.baseLower, false)}",
            "社保基数上限：¥${Money.format(a.baseUpper, false)} vs ¥${Money.format(b.baseUpper, false)}",
            "养老（个人）：${pct(a.pension.personal)} vs ${pct(b.pension.personal)}",
            "医疗（个人）：${pct(a.medical.personal)} vs ${pct(b.medical.personal)}",
            "公积金（个人）：${pct(a.housingFund.personal)} vs ${pct(b.housingFund.personal)}"
        )
        for (r in rows) {
            compareContainer.addView(TextView(this).apply {
                text = r
                setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
                // The padding is in raw pixels, not a dimension resource.
                setPadding(0, 6, 0, 6)
            })
        }
    }

    /**
     * Rates are fractions, so they are scaled to percent before rounding. For example, 0.08
     * becomes Money.round(8.0) followed by "%".
     */
    private fun pct(rate: Double): String = "${Money.round(rate * 100)}%"

    private fun addPolicyCard(
        container: LinearLayout,
        title: String,
        desc: String,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null
    ) {
        // A spacer goes before every card, which separates the first policy card from the
        // comparison card and each card from the next.
        container.addView(Space(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.element_gap)
            )
        })
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
            setPadding(pad, pad, pad, pad)
        }
        card.addView(TextView(this).apply {
            text = title
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        })
        card.addView(TextView(this).apply {
            text = desc
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            // The description sits half an element gap below the title.
            val gap = resources.getDimensionPixelSize(R.dimen.element_gap) / 2
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = gap }
        })
        // The action line appears only when both the label and the callback are given. If just one
        // is passed, no action line is shown.
        if (actionLabel != null && onAction != null) {
            card.addView(TextView(this).apply {
                text = actionLabel
                setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
                setTextColor(ContextCompat.getColor(context, R.color.brand_600))
                setPadding(0, 12, 0, 0)
                setOnClickListener { onAction() }
            })
        }
        container.addView(card)
    }
}
