/*
 * The annual settlement of comprehensive income. The form starts from CalcPrefs (monthly salary ×
 * 12 and monthly social insurance × 12, as the salary tab annualises them, the annual total of the
 * saved special deductions); every edit reruns ComprehensiveIncomeCalculator.annualSettlement and
 * redraws the rows and the verdict (refund, tax to pay, or neither). Nothing is written back.
 */
package com.zalbebex.taxlog.ui.settlement

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.DeductionCalculator
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.SettlementInput
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import com.zalbebex.taxlog.ui.widget.FormFieldView
import kotlin.math.roundToInt

/**
 * 综合所得年度汇算：全年工资、劳务、稿酬、特许权收入减去基本减除费用、社保与专项附加扣除，
 * 按年度税率表计税，与已预缴税额比较得出退税或补税。
 */
class SettlementActivity : BaseCalcActivity() {

    private lateinit var formContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout
    private lateinit var verdictView: TextView

    private lateinit var salaryField: FormFieldView
    private lateinit var laborField: FormFieldView
    private lateinit var manuscriptField: FormFieldView
    private lateinit var royaltyField: FormFieldView
    private lateinit var socialField: FormFieldView
    private lateinit var specialField: FormFieldView
    private lateinit var prepaidField: FormFieldView

    override fun layoutRes(): Int = R.layout.activity_settlement

    override fun titleRes(): Int = R.string.settlement_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        formContainer = findViewById(R.id.form_container)
        resultContainer = findViewById(R.id.result_container)
        verdictView = findViewById(R.id.tv_verdict)

        val specialAnnual = DeductionCalculator.calculate(CalcPrefs.loadDeductionInput()).annualTotal
        salaryField = addField(R.string.field_salary_income, CalcPrefs.monthlySalary * 12)
        laborField = addField(R.string.field_labor_income, 0.0)
        manuscriptField = addField(R.string.field_manuscript_income, 0.0)
        royaltyField = addField(R.string.field_royalty_income, 0.0)
        socialField = addField(R.string.field_social_annual, CalcPrefs.socialInsuranceMonthly * 12)
        specialField = addField(R.string.field_special_annual, specialAnnual)
        prepaidField = addField(R.string.field_prepaid, 0.0)
        refresh()
    }

    private fun refresh() {
        val r = ComprehensiveIncomeCalculator.annualSettlement(
            SettlementInput(
                annualSalary = salaryField.value(),
                laborIncome = laborField.value(),
                manuscriptIncome = manuscriptField.value(),
                royaltyIncome = royaltyField.value(),
                socialInsurance = socialField.value(),
                specialDeduction = specialField.value(),
                prepaidTax = prepaidField.value(),
            )
        )
        val rows = arrayListOf(
            ResultRow(getString(R.string.settlement_row_income_total), fmt(r.totalIncome)),
            ResultRow(getString(R.string.settlement_row_deduction_total), fmt(r.deductions)),
            ResultRow(getString(R.string.settlement_row_taxable), fmt(r.taxableIncome)),
            ResultRow(getString(R.string.settlement_row_rate), "${(r.bracket.rate * 100).roundToInt()}%"),
            ResultRow(getString(R.string.settlement_row_quick_deduction), fmt(r.bracket.quickDeduction)),
            ResultRow(getString(R.string.settlement_row_tax_payable), fmt(r.taxPayable), RowStyle.HIGHLIGHT),
            ResultRow(getString(R.string.settlement_row_prepaid), fmt(prepaidField.value())),
        )
        // At most one of refund and additional tax is positive; when both are zero neither row
        // is shown and the verdict says so.
        when {
            r.refund > 0.0 -> {
                rows += ResultRow(getString(R.string.settlement_row_refund), fmt(r.refund), RowStyle.POSITIVE)
                verdictView.text = getString(R.string.settlement_verdict_refund, fmt(r.refund))
            }
            r.additionalTax > 0.0 -> {
                rows += ResultRow(getString(R.string.settlement_row_pay), fmt(r.additionalTax), RowStyle.NEGATIVE)
                verdictView.text = getString(R.string.settlement_verdict_pay, fmt(r.additionalTax))
            }
            else -> verdictView.setText(R.string.settlement_verdict_none)
        }
        ResultRenderer.render(resultContainer, rows)
    }

    /** 金额输入行，每次修改都重新汇算。 */
    private fun addField(labelRes: Int, initial: Double): FormFieldView {
        val field = FormFieldView(this)
        field.bind(FieldSpec(key = "", labelRes = labelRes, type = FieldType.AMOUNT, suffix = "元"), Money.round(initial))
        field.setOnValueChanged { refresh() }
        formContainer.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return field
    }

    private fun fmt(v: Double): String = "¥" + Money.format(v)
}
