/*
 * Checks the sources tab of MainActivity, which lists tool cards from ToolRegistry in ll_cards
 * under TextView group headers. sourcesTab switches tabs, idles the main looper so the fragment is
 * attached, and returns the activity with ll_cards' children in order. The tests tell headers from
 * cards by whether a child is a TextView. Clicking a card starts CalculatorActivity for that tool,
 * and the second test builds that activity from the captured intent to measure the rate table's
 * labels with native graphics.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tool.ToolRegistry
import com.zalbebex.taxlog.ui.calc.CalculatorActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** 收入 Tab：按分组列出全部工具，点工具卡打开该工具的计算器。 */
@RunWith(RobolectricTestRunner::class)
class IncomeSourcesFragmentTest {

    /** MainActivity opened on the sources tab, with the tab's groups and cards in order. */
    private fun sourcesTab(): Pair<MainActivity, List<View>> {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<View>(R.id.tab_sources).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val list = a.supportFragmentManager.findFragmentByTag("tag_sources")!!.requireView().findViewById<LinearLayout>(R.id.ll_cards)
        return a to (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun listsToolsAndOpensCalculator() {
        val (a, children) = sourcesTab()
        assertEquals(listOf("个税计算", "社保与理财", "退休与查询"),
            children.filterIsInstance<TextView>().map { it.text.toString() })
        val cards = children.filter { it !is TextView }
        // Every registered tool gets one card, across all groups.
        assertEquals(ToolRegistry.tools.size, cards.size)

        val social = cards.single { it.findViewById<TextView>(R.id.tv_title).text == "五险一金" }
        assertEquals("按城市基数与比例计算", social.findViewById<TextView>(R.id.tv_desc).text.toString())
        social.performClick()
        // Intents are compared through toUri(0), since Intent does not compare by value.
        assertEquals(CalculatorActivity.intent(a, "social").toUri(0), shadowOf(a).nextStartedActivity.toUri(0))
    }

    /** 税率表 from its card, at Robolectric's 320dp width with real text measure: each bracket label keeps its text's width on one line. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun rateTableLabelsKeepTheirWidth() {
        val (a, children) = sourcesTab()
        children.single { it !is TextView && it.findViewById<TextView>(R.id.tv_title).text == "税率表" }.performClick()
        val calc = Robolectric.buildActivity(CalculatorActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = calc.findViewById<LinearLayout>(R.id.result_container)
        // Only rows whose first child is a TextView ending in 档 count as bracket labels; other
        // rows are skipped.
        val labels = (0 until rows.childCount).mapNotNull { (rows.getChildAt(it) as? LinearLayout)?.getChildAt(0) as? TextView }
            .filter { it.text.endsWith("档") }
        assertEquals(19, labels.size)
        labels.forEach {
            // A single line and a width at least the measured text width mean the label neither
            // wraps nor is squeezed; its text is the failure message.
            assertTrue(it.text.toString(), it.lineCount == 1 && it.width >= it.paint.measureText(it.text.toString()))
        }
    }
}
