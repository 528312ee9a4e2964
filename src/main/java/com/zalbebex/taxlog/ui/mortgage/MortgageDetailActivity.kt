/*
 * Repayment detail of the loan the burden tab passes in its Intent: a summary line, the totals of
 * the input's repayment method (of both methods when compare is set) and the month-by-month
 * schedule of the input's method. Figures come from MortgageCalculator the same way the tab's
 * computeLoan gets them (combined loan whenever fundAmount > 0), so the schedule
 * adds up to the totals shown on the tab. A first-payment month names each period's month.
 */
package com.zalbebex.taxlog.ui.mortgage

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.MortgageCalculator
import com.zalbebex.taxlog.tax.MortgageInput
import com.zalbebex.taxlog.tax.MortgagePayment
import com.zalbebex.taxlog.tax.MortgageResult
import com.zalbebex.taxlog.tax.RepaymentMethod
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import java.math.BigDecimal

/**
 * 还款明细页（`activity_mortgage_detail.xml`）。
 *
 * 顶部为贷款概要与合计（对比模式下列出等额本息、等额本金两种方式），
 * 下方为按 [MortgageInput.method] 计算的逐期还款计划：期数、月供、本金、利息、剩余本金。
 * 没有收到贷款参数时直接关闭。
 */
class MortgageDetailActivity : BaseCalcActivity() {

    override fun layoutRes(): Int = R.layout.activity_mortgage_detail
    override fun titleRes(): Int? = R.string.burden_detail_title

    /**
     * Reads the loan from the Intent, writes the summary text, renders the totals rows for one or
     * both methods, then builds the schedule table. Each step reads only the Intent and
     * MortgageCalculator, so all of it runs on every onCreate.
     */
    override fun onContentReady(savedInstanceState: Bundle?) {
        @Suppress("DEPRECATION")
        val input = intent.getSerializableExtra(EXTRA_INPUT) as? MortgageInput
        // The `as?` cast turns both a missing extra and an extra of another type into null, so the
        // screen closes before any view is touched.
        if (input == null) {
            finish()
            return
        }
        // A missing compare extra counts as false, which shows only the input's own method.
        val compare = intent.getBooleanExtra(EXTRA_COMPARE, false)
        // Any positive fund part switches every figure on this screen to the combined calculation.
        // A fund part of 0 uses the single-loan path at annualRate.
        val combined = input.fundAmount > 0.0

        // 概要：总额、年限与期数、（商贷）年利率、计划所用的还款方式；组合贷另起一行拆分两部分。
        val summary = getString(
            R.string.burden_detail_summary,
            fmt(input.loanAmount), input.years, input.years * 12,
            rate(input.annualRate), methodName(input.method),
        )
        // For a combined loan, the second line gives the commercial part as loanAmount −
        // fundAmount, rounded to fen. For example, 1,000,000 with 400,000 from the fund shows
        // ¥600,000.00 at the commercial rate.
        findViewById<TextView>(R.id.tv_summary).text = if (combined) {
            summary + "\n" + getString(
                R.string.burden_detail_combined,
                fmt(Money.round(input.loanAmount - input.fundAmount)), rate(input.annualRate),
                fmt(input.fundAmount), rate(input.fundRate),
            )
        } else summary

        // The input's own method is always among the methods, so its result also feeds the
        // schedule below.
        val methods = if (compare) RepaymentMethod.values().toList() else listOf(input.method)
        // associateWith keeps insertion order, so in compare mode the rows follow the enum order:
        // EQUAL_PAYMENT first, then EQUAL_PRINCIPAL.
        val results = methods.associateWith { calculate(input, it, combined) }
        val rows = mutableListOf(ResultRow(getString(R.string.burden_detail_row_loan), fmt(input.loanAmount)))
        results.forEach { (method, result) ->
            // 对比模式下每行前缀还款方式名，便于区分两组合计。
            val prefix = if (compare) "${methodName(method)} · " else ""
            // Under equal principal the payment falls each month as interest shrinks.
            // monthlyPayment is the first period's payment, the largest, so it gets the "first"
            // label rather than "monthly".
            val firstLabel = if (method == RepaymentMethod.EQUAL_PAYMENT) {
                R.string.burden_detail_row_monthly
            } else R.string.burden_detail_row_first
            rows.add(ResultRow(prefix + getString(firstLabel), fmt(result.monthlyPayment), RowStyle.HIGHLIGHT))
            rows.add(ResultRow(prefix + getString(R.string.burden_detail_row_interest), fmt(result.totalInterest)))
            rows.add(ResultRow(prefix + getString(R.string.burden_detail_row_total), fmt(result.totalPayment)))
        }
        ResultRenderer.render(findViewById(R.id.result_container), rows)

        // getValue cannot miss here, because input.method is in methods in both modes.
        val schedule = results.getValue(input.method).schedule
        findViewById<TextView>(R.id.tv_schedule_title).text =
            getString(R.string.burden_schedule_first_n, schedule.size)
        // A firstPaymentMonth of 0 leaves the period column without month names.
        renderSchedule(findViewById(R.id.schedule_container), schedule, input.firstPaymentMonth)
    }

    private fun calculate(input: MortgageInput, method: RepaymentMethod, combined: Boolean): MortgageResult =
        if (combined) {
            MortgageCalculator.calculateCombined(input, method)
        } else {
            // calculateLoan turns the percent into a monthly rate as annualRate / 100 / 12.
            // calculateCombined uses annualRate / 1200, the same value, so both paths agree.
            MortgageCalculator.calculateLoan(input.loanAmount, input.annualRate, input.years, method)
        }

    /**
     * 表头一行，其后每期一行；金额不带货币符号以便五列并排。指定了首次还款月（1–12）时，
     * 期数下方注明该期的月份（首月 11：第 1、2、3 期为 11月、12月、1月）。
     */
    private fun renderSchedule(container: LinearLayout, schedule: List<MortgagePayment>, firstMonth: Int) {
        // Clears any rows already in the container, so the header is always the first child.
        container.removeAllViews()
        container.addView(scheduleRow(listOf(
            getString(R.string.burden_schedule_period),
            getString(R.string.burden_schedule_payment),
            "本金",
            getString(R.string.burden_schedule_interest),
            getString(R.string.burden_schedule_remaining),
        ), header = true))
        schedule.forEach { p ->
            container.addView(scheduleRow(listOf(
                if (firstMonth == 0) p.period.toString() else "${p.period}\n${(firstMonth + p.period - 2) % 12 + 1}月",
                Money.format(p.payment),
                Money.format(p.principal),
                Money.format(p.interest),
                Money.format(p.remaining),
            ), header = false))
        }
    }

    /** The period column is narrower (weight 0.6); the four amount columns share the rest. */
    private fun scheduleRow(cells: List<String>, header: Boolean): LinearLayout =
        LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            val pad = resources.getDimensionPixelSize(R.dimen.btn_padding_v_text) / 2
            setPadding(0, pad, 0, pad)
            // Columns have zero width and take their share from the weights. With five columns
            // (0.6 + 4 × 1 = 4.6), the period column gets about 13% of the row.
            cells.forEachIndexed { i, text ->
                addView(TextView(context).apply {
                    this.text = text
                    setTextAppearance(
                        if (header) R.style.TextAppearance_TaxCalc_Caption
                        else R.style.TextAppearance_TaxCalc_Secondary,
                    )
                    // Setting textSize after setTextAppearance overrides the style's size, so
                    // every cell is 12sp whatever the style.
                    textSize = 12f
                    // End-aligning the amount columns lines up their decimal points down the
                    // table.
                    gravity = if (i == 0) Gravity.START else Gravity.END
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, if (i == 0) 0.6f else 1f))
            }
        }

    private fun methodName(method: RepaymentMethod): String = getString(
        if (method == RepaymentMethod.EQUAL_PAYMENT) R.string.burden_col_equal else R.string.burden_col_principal,
    )

    /**
     * Prefixes ¥ to Money.format's grouped, two-decimal text. For example, 12345.6 becomes
     * "¥12,345.60".
     */
    private fun fmt(amount: Double): String = "¥${Money.format(amount)}"

    /** 年利率百分数去掉多余的零：3.50 → "3.5"，4.0 → "4"，3.15 → "3.15"。 */
    private fun rate(percent: Double): String =
        BigDecimal.valueOf(Money.round(percent)).stripTrailingZeros().toPlainString()

    companion object {
        // The value must be a MortgageInput, which is Serializable. Any other value is dropped by
        // the cast in onContentReady and the screen closes.
        const val EXTRA_INPUT = "extra_mortgage_input"
        const val EXTRA_COMPARE = "extra_mortgage_compare"

        /** [compare] 为 true 时概要同时列出等额本息与等额本金的合计。 */
        fun intent(context: Context, input: MortgageInput, compare: Boolean): Intent =
            Intent(context, MortgageDetailActivity::class.java)
                .putExtra(EXTRA_INPUT, input)
                .putExtra(EXTRA_COMPARE, compare)
    }
}
