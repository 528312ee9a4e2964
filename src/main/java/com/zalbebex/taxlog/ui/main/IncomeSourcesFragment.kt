/*
 * Shows the income-sources tab: the promo card on top, then every registered calculator tool
 * grouped by its ToolCategory. Each group has a title and one card per tool (icon, title,
 * summary); a tap on a card opens CalculatorActivity for that tool. The list is static, so it is
 * built once in onViewCreated.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tool.ToolCategory
import com.zalbebex.taxlog.tool.ToolRegistry
import com.zalbebex.taxlog.tool.ToolSpec
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import com.zalbebex.taxlog.ui.widget.TabPromoCard
import com.zalbebex.taxlog.ui.widget.enableCardRipple

/**
 * 收入来源页：运营卡 + 按分组（个税计算 / 社保与理财 / 退休与查询）列出全部计算工具，
 * 点工具卡进入对应计算器。
 */
class IncomeSourcesFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_income_sources, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        TabPromoCard.bind(view.findViewById(R.id.tab_promo_card),
            R.drawable.img_tab_promo_sources, R.string.tab_promo_mix_title,
            R.string.tab_promo_mix_subtitle)
        buildGroups(view.findViewById(R.id.ll_cards))
    }

    /** 按 ToolCategory 的声明顺序分组；没有工具的分组不显示标题。 */
    private fun buildGroups(container: LinearLayout) {
        container.removeAllViews()
        val inflater = LayoutInflater.from(requireContext())
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap)
        ToolCategory.values().forEach { category ->
            val tools = ToolRegistry.tools.filter { it.category == category }
            if (tools.isEmpty()) return@forEach
            container.addView(TextView(requireContext()).apply {
                setText(category.titleRes)
                setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
                setPadding(0, resources.getDimensionPixelSize(R.dimen.section_gap), 0, gap / 2)
            })
            tools.forEach { spec ->
                val card = createCard(inflater, container, spec)
                container.addView(card, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = gap / 2 })
            }
        }
    }

    /** 一张工具卡：图标、标题、简介；点按进入该工具的计算器。 */
    private fun createCard(inflater: LayoutInflater, parent: ViewGroup, spec: ToolSpec): View {
        val v = inflater.inflate(R.layout.view_income_source_card, parent, false)
        v.findViewById<ImageView>(R.id.iv_icon).setImageResource(spec.iconRes)
        v.findViewById<TextView>(R.id.tv_title).setText(spec.titleRes)
        v.findViewById<TextView>(R.id.tv_desc).setText(spec.summaryRes)
        v.enableCardRipple()
        v.setOnClickListener {
            startActivity(CalculatorActivity.intent(requireContext(), spec.id))
        }
        return v
    }
}
