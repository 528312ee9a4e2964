/*
 * The year-end bonus: taxed on its own or merged into the year's comprehensive income. The other
 * income, social insurance and special deductions start from CalcPrefs (monthly salary × 12 and
 * monthly social insurance × 12, as the salary tab annualises them, the annual total of the saved
 * special deductions); every edit reruns ComprehensiveIncomeCalculator.compareAnnualBonus and
 * names the cheaper method with the difference. Nothing is written back.
 */
package com.zalbebex.taxlog.ui.bonus

import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.BonusInput
import com.zalbebex.taxlog.tax.ComprehensiveIncomeCalculator
import com.zalbebex.taxlog.tax.DeductionCalculator
import com.zalbebex.taxlog.tax.MergeChoice
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import com.zalbebex.taxlog.ui.widget.FormFieldView
import kotlin.math.abs

/**
 * 全年一次性奖金计税：单独计税与并入综合所得两种方式的全年税额、奖金到手，推荐税少的一种。
 */
class AnnualBonusActivity : BaseCalcActivity() {

    /**
     * DEFAULT_BONUS is the only amount here that is not read from CalcPrefs, so the bonus field
     * always opens at this figure, whatever was entered last time.
     */
    companion object {
        /** 年终奖初始金额，与工资页年终奖表单相同。 */
        private const val DEFAULT_BONUS = 36000.0
    }

    /**
     * The four input rows are added to formContainer in the order onContentReady creates them, and
     * that order is the order on screen.
     */
    private lateinit var formContainer: LinearLayout
    /**
     * Every refresh clears resultContainer and fills it again through ResultRenderer, so it only
     * ever shows the latest comparison.
     */
    private lateinit var resultContainer: LinearLayout
    private lateinit var recommendView: TextView

    /**
     * All four fields must be assigned before the first refresh, because refresh reads every one
     * of them. onContentReady calls refresh only after the last addField, and each field's
     * listener is attached only after bind, so the initial values do not reach refresh through it.
     */
    private lateinit var bonusField: FormFieldView
    private lateinit var otherField: FormFieldView
    private lateinit var socialField: FormFieldView
    private lateinit var specialField: FormFieldView

    override fun layoutRes(): Int = R.layout.activity_bonus

    override fun titleRes(): Int = R.string.bonus_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        formContainer = findViewById(R.id.form_container)
        resultContainer = findViewById(R.id.result_container)
        recommendView = findViewById(R.id.tv_recommend)

        // The saved deductions are read once, when the screen is built. Changes made on the
        // deduction screen while this one is open are not picked up until it is created again.
        val specialAnnual = DeductionCalculator.calculate(CalcPrefs.loadDeductionInput()).annualTotal
        bonusField = addField(R.string.bonus_field_amount, DEFAULT_BONUS)
        // Monthly figures are turned into annual ones here. For example, a saved monthly salary of
        // 10000 starts the field at 120000 once addField passes it through Money.round.
        otherField = addField(R.string.bonus_other_income_label, CalcPrefs.monthlySalary * 12)
        socialField = addField(R.string.field_social_annual, CalcPrefs.socialInsuranceMonthly * 12)
        specialField = addField(R.string.bonus_deduction_label, specialAnnual)
        refresh()
    }

    private fun refresh() {
        // BonusInput takes its values positionally, in this order: bonus, other income, social
        // insurance, special deductions. Swapping two arguments would still compile.
        val r = ComprehensiveIncomeCalculator.compareAnnualBonus(
            BonusInput(bonusField.value(), otherField.value(), socialField.value(), specialField.value())
        )
        // abs drops the sign of the difference, so -390 and 390 both show as ¥390. Which method is
        // cheaper comes from r.recommended, not from this value.
        val diff = abs(r.mergedMinusStandalone)
        ResultRenderer.render(
            resultContainer,
            listOf(
                ResultRow(getString(R.string.bonus_standalone_tax), fmt(r.standaloneTax)),
                ResultRow(getString(R.string.bonus_standalone_net), fmt(r.standaloneNet)),
                ResultRow(getString(R.string.bonus_merged_tax), fmt(r.mergedTax)),
                ResultRow(getString(R.string.bonus_merged_net), fmt(r.mergedNet)),
                ResultRow(getString(R.string.bonus_merged_diff_label), fmt(diff), RowStyle.HIGHLIGHT),
            )
        )
        // The when is an expression over MergeChoice with no else branch, so adding a new value to
        // MergeChoice will not compile until a text is given for it here.
        recommendView.text = when (r.recommended) {
            MergeChoice.STANDALONE -> getString(R.string.bonus_recommend_standalone, fmt(diff))
            MergeChoice.MERGED -> getString(R.string.bonus_recommend_merged, fmt(diff))
            // When both methods give the same tax, no difference amount is shown.
            MergeChoice.SAME -> getString(R.string.bonus_same_result)
        }
    }

    /** 金额输入行，每次修改都重新比较。 */
    private fun addField(labelRes: Int, initial: Double): FormFieldView {
        val field = FormFieldView(this)
        // The key is left empty because this screen reads each value straight from its view and
        // never looks fields up by key.
        field.bind(FieldSpec(key = "", labelRes = labelRes, type = FieldType.AMOUNT, suffix = "元"), Money.round(initial))
        // Any edit to any of the four fields reruns the whole comparison with the current values
        // of all four.
        field.setOnValueChanged { refresh() }
        formContainer.addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return field
    }

    /**
     * The ¥ sign is added here, in front of Money.format's text, for every amount on this screen,
     * the difference included.
     */
    private fun fmt(v: Double): String = "¥" + Money.format(v)
}
