/*
 * Edits the salary and social-insurance figures that CalcPrefs keeps: monthly salary, months paid,
 * city, social insurance per month and the housing fund rate (shown in percent, stored as a
 * fraction). Each FormFieldView writes its change straight to CalcPrefs, so the salary tab reads
 * the new value next time. The reset button asks first, then resets all of CalcPrefs and rebinds
 * every field to the defaults.
 */
package com.zalbebex.taxlog.ui.prefs

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.SocialInsuranceCalculator
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.SelectOption
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.widget.FormFieldView

/**
 * 计算偏好页：月工资、已发月数、城市、每月社保公积金、公积金个人比例。
 */
class CalcPrefsActivity : BaseCalcActivity() {

    private val salarySpec = FieldSpec("salary", R.string.field_monthly_salary, FieldType.AMOUNT, suffix = "元")
    private val monthsSpec = FieldSpec("months", R.string.field_months, FieldType.INT, suffix = "个月")

    /** 城市选项的 value 是 PROFILES 中的下标。 */
    private val citySpec = FieldSpec(
        "city", R.string.field_city, FieldType.SELECT,
        options = SocialInsuranceCalculator.PROFILES.mapIndexed { i, p -> SelectOption(i.toDouble(), p.cityName) }
    )
    private val socialSpec = FieldSpec("social", R.string.field_social, FieldType.AMOUNT, suffix = "元")
    private val fundSpec = FieldSpec("fund_rate", R.string.field_fund_rate, FieldType.PERCENT, suffix = "%")

    private lateinit var salaryField: FormFieldView
    private lateinit var monthsField: FormFieldView
    private lateinit var cityField: FormFieldView
    private lateinit var socialField: FormFieldView
    private lateinit var fundField: FormFieldView

    override fun layoutRes(): Int = R.layout.activity_calc_prefs

    override fun titleRes(): Int = R.string.profile_prefs_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        val form = findViewById<LinearLayout>(R.id.form_container)
        salaryField = FormFieldView(this).also { form.addView(it) }
        monthsField = FormFieldView(this).also { form.addView(it) }
        cityField = FormFieldView(this).also { form.addView(it) }
        socialField = FormFieldView(this).also { form.addView(it) }
        fundField = FormFieldView(this).also { form.addView(it) }
        bindFields()

        salaryField.setOnValueChanged { CalcPrefs.monthlySalary = it }
        monthsField.setOnValueChanged { CalcPrefs.monthsPaid = it.toInt() }
        cityField.setOnValueChanged {
            CalcPrefs.cityName = SocialInsuranceCalculator.PROFILES[it.toInt()].cityName
            // 未单独保存比例时，公积金比例随城市变化，重绘以显示新城市的比例
            fundField.bind(fundSpec, fundPercent())
        }
        socialField.setOnValueChanged { CalcPrefs.socialInsuranceMonthly = it }
        fundField.setOnValueChanged { CalcPrefs.housingFundRate = it / 100.0 }

        findViewById<View>(R.id.btn_reset).setOnClickListener { confirmReset() }
    }

    /** 用 CalcPrefs 当前值重绘全部字段（不触发写回）。 */
    private fun bindFields() {
        salaryField.bind(salarySpec, CalcPrefs.monthlySalary)
        monthsField.bind(monthsSpec, CalcPrefs.monthsPaid.toDouble())
        val cityIndex = SocialInsuranceCalculator.PROFILES.indexOfFirst { it.cityName == CalcPrefs.cityName }
        cityField.bind(citySpec, cityIndex.coerceAtLeast(0).toDouble())
        socialField.bind(socialSpec, CalcPrefs.socialInsuranceMonthly)
        fundField.bind(fundSpec, fundPercent())
    }

    /** 比例以百分数显示；取两位小数，避免 0.07 × 100 的浮点尾数。 */
    private fun fundPercent(): Double = Money.round(CalcPrefs.housingFundRate * 100.0)

    private fun confirmReset() {
        AlertDialog.Builder(this)
            .setTitle(R.string.prefs_reset)
            .setMessage(R.string.prefs_reset_confirm)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                CalcPrefs.reset()
                bindFields()
                Toast.makeText(this, R.string.prefs_reset_done, Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton(R.string.common_cancel, null)
            .show()
    }
}
