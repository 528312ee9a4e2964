/*
 * Robolectric tests of the About screen that find views by their position inside
 * content_container. They check that the summary toggles between 4 lines and unlimited lines, that
 * the contact card starts a mailto view intent, and that each agreement row opens WebViewActivity
 * with its URL and title. Reordering the layout's children breaks these index lookups.
 */
package com.zalbebex.taxlog.ui.about

import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.webview.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {

    /**
     * Built lazily with setup, so each test gets one created, started and resumed activity the
     * first time it is used.
     */
    private val activity by lazy { Robolectric.buildActivity(AboutActivity::class.java).setup().get() }
    private val container by lazy { activity.findViewById<LinearLayout>(R.id.content_container) }

    @Test
    fun toggleExpandsAndCollapsesTheText() {
        val summary = activity.findViewById<TextView>(R.id.tv_summary)
        // The toggle is the second child of the summary's parent layout.
        val toggle = (summary.parent as LinearLayout).getChildAt(1) as TextView
        assertEquals(4, summary.maxLines)
        toggle.performClick()
        assertEquals(Int.MAX_VALUE, summary.maxLines)
        assertEquals("收起", toggle.text.toString())
        toggle.performClick()
        assertEquals(4, summary.maxLines)
        assertEquals("展开", toggle.text.toString())
    }

    @Test
    fun contactCardOpensMail() {
        // The contact card is child 1 of the container.
        container.getChildAt(1).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("mailto", intent.data?.scheme)
    }

    @Test
    fun agreementRowsOpenTheirPages() {
        // Child 3 holds the agreement rows. Row i is at i + 1, so child 0 is not a row.
        val card = container.getChildAt(3) as LinearLayout
        val expected = listOf(
            "隐私政策" to "https://partner.example/agreement/YOUR_APP_ID/privacy",
            "用户协议" to "https://partner.example/agreement/YOUR_APP_ID/user",
        )
        expected.forEachIndexed { i, (title, url) ->
            card.getChildAt(i + 1).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(WebViewActivity::class.java.name, intent.component?.className)
            assertEquals(url, intent.getStringExtra(WebViewActivity.EXTRA_URL))
            assertEquals(title, intent.getStringExtra(WebViewActivity.EXTRA_TITLE))
        }
    }
}
