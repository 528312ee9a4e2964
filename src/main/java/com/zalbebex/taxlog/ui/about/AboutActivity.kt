/*
 * Builds the about screen on top of the base calc activity's layout, filling its content once
 * onContentReady is called. It first caps the summary text and inserts an expand/collapse toggle
 * directly after it, then appends a version line, a contact card, a spacer and an agreement card
 * to the content container in that order. The cards come from the shared card(), gap() and
 * halfGap() helpers, so all spacing derives from one dimension. Tapping the contact card fires a
 * mail view intent, and each agreement row opens WebViewActivity with its URL and title.
 */
package com.zalbebex.taxlog.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.BuildConfig
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.webview.WebViewActivity
import com.zalbebex.taxlog.ui.widget.enableCardRipple

/**
 * 关于页
 *
 * 1. 正文超过 4 行截断，下方的"展开 / 收起"按钮切换完整显示。
 * 2. 正文下方依次为：版本号、联系方式卡（点击打开邮件 App）、协议列表卡
 *    （隐私政策、用户协议入口）。
 */
class AboutActivity : BaseCalcActivity() {

    override fun layoutRes(): Int = R.layout.activity_info_page
    override fun titleRes(): Int? = R.string.about_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        // Summary 展开逻辑
        val tvSummary = findViewById<TextView>(R.id.tv_summary)
        tvSummary.text = getString(R.string.about_content)
        tvSummary.setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
        // Four lines with an END ellipsis is the collapsed state, and the toggle below switches
        // back to exactly this value.
        tvSummary.maxLines = 4
        tvSummary.ellipsize = TextUtils.TruncateAt.END

        // The cast requires the summary's parent in the layout to be a LinearLayout; any other
        // parent type throws ClassCastException here.
        val summaryContainer = tvSummary.parent as LinearLayout
        // The click lambda captures this local, so the toggle state lives only as long as the view
        // and is not saved across recreation.
        var expanded = false
        val btnExpand = TextView(this, null, 0, R.style.Widget_TaxCalc_Button_Text).apply {
            setText(R.string.common_expand)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = halfGap() }
            setOnClickListener {
                expanded = !expanded
                // Int.MAX_VALUE removes the line cap; going back to 4 re-applies the ellipsis.
                tvSummary.maxLines = if (expanded) Int.MAX_VALUE else 4
                // Inside apply, this is the new button, so the label flips on the button itself.
                this.setText(if (expanded) R.string.common_collapse else R.string.common_expand)
            }
        }
        // 按钮紧跟在 summary 之后
        summaryContainer.addView(btnExpand, summaryContainer.indexOfChild(tvSummary) + 1)

        // 版本号 + 联系方式 + 协议入口
        val container = findViewById<LinearLayout>(R.id.content_container)
        // The order of these addView calls is the on-screen vertical order.
        container.addView(TextView(this).apply {
            text = getString(R.string.profile_version, BuildConfig.VERSION_NAME)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Caption)
        })
        container.addView(contactCard())
        container.addView(gap())
        container.addView(agreementCard())
    }

    // ---- 联系方式卡片 -------------------------------------------------------

    /** 纯文本版：用户点击即打开系统邮件 App。 */
    private fun contactCard(): LinearLayout {
        val card = card()

        card.addView(TextView(this).apply {
            setText(R.string.about_contact_title)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        })

        card.addView(TextView(this).apply {
            text = getString(R.string.about_contact_email_label, "")
            setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = halfGap() }
        })

        // The ripple and listener sit on the whole card, so any part of it is tappable.
        card.enableCardRipple()
        card.setOnClickListener { openEmailApp() }
        return card
    }


    // ---- 协议入口卡片 -------------------------------------------------------

    private fun agreementCard(): LinearLayout {
        val card = card()

        card.addView(TextView(this).apply {
            setText(R.string.about_agreement_title)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Title)
        })

        card.addView(agreementRow(
            R.string.privacy_policy_title,
            "https://partner.example/agreement/YOUR_APP_ID/privacy",
        ))
        card.addView(agreementRow(
            R.string.user_agreement_title,
            "https://partner.example/agreement/YOUR_APP_ID/user",
        ))
        return card
    }

    private fun agreementRow(titleRes: Int, url: String): View {
        return TextView(this).apply {
            setText(titleRes)
            setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
            gravity = Gravity.CENTER_VERTICAL
            minHeight = resources.getDimensionPixelSize(R.dimen.btn_height_secondary)
            setBackgroundResource(R.drawable.bg_btn_text)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = halfGap() }
            // The title is resolved from titleRes at click time and passed as the web page title
            // alongside the row's URL.
            setOnClickListener { WebViewActivity.start(this@AboutActivity, url, getString(titleRes)) }
        }
    }

    // ---- 公共工具 -----------------------------------------------------------

    private fun card(): LinearLayout = LinearLayout(this).apply {
        // Cards have no margins of their own, so the spacing between cards comes from gap().
        orientation = LinearLayout.VERTICAL
        setBackgroundResource(R.drawable.bg_card)
        val pad = resources.getDimensionPixelSize(R.dimen.card_padding)
        setPadding(pad, pad, pad, pad)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * A full element_gap spacer goes between cards, while rows inside a card use halfGap() top
     * margins.
     */
    private fun gap(): View = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            resources.getDimensionPixelSize(R.dimen.element_gap),
        )
    }

    /**
     * Integer division truncates, so a 15px gap gives 7px.
     */
    private fun halfGap(): Int = resources.getDimensionPixelSize(R.dimen.element_gap) / 2

    private fun openEmailApp() {
        // Android mail clients handle the mailto scheme with ACTION_VIEW.
        val uri = Uri.parse("mailto:")
        try {
            // If no app can handle the intent, startActivity throws ActivityNotFoundException; the
            // catch swallows it and the tap does nothing.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // 无可用邮件客户端时忽略
        }
    }
}
