/*
 * Edits the special additional deductions that CalcPrefs keeps. Each item is one card with its
 * standard, its switch or inputs and a subtotal that DeductionCalculator gives for that item alone.
 * Every change is saved through CalcPrefs.saveDeductionInput at once, so the salary tab reads the
 * new monthly total in its onResume. Housing loan and rent exclude each other: turning one on turns
 * the other off.
 */
package com.zalbebex.taxlog.ui.deduction

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.CalcPrefs
import com.zalbebex.taxlog.tax.ContinuingEduType
import com.zalbebex.taxlog.tax.DeductionCalculator
import com.zalbebex.taxlog.tax.DeductionInput
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tax.RentTier
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.RowStyle
import com.zalbebex.taxlog.tool.SelectOption
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.ui.calc.ResultRenderer
import com.zalbebex.taxlog.ui.widget.FormFieldView
import com.zalbebex.taxlog.ui.widget.SegmentedView

/**
 * 专项附加扣除编辑页：子女教育、婴幼儿照护、继续教育、大病医疗、住房贷款利息、住房租金、赡养老人。
 * 每项修改即存回 CalcPrefs，底部显示每月与全年合计。
 */
class DeductionActivity : BaseCalcActivity() {

    /**
     * 一张扣除项卡片。[isOn] 为 null 表示无开关（人数、金额类），否则给出该项是否开启；
     * [part] 只保留本项字段，用来单独算出本项小计。
     */
    private class Card(
        val switch: SwitchCompat,
        val form: LinearLayout,
        val subtotal: TextView,
        val isOn: ((DeductionInput) -> Boolean)?,
        val part: (DeductionInput) -> DeductionInput,
    )

    /** 当前扣除条件，始终与 CalcPrefs 中保存的一致。 */
    private var input = DeductionInput()

    /** 继续教育开关打开时采用的类型（分段控件的选择，关掉开关后仍记住）。 */
    private var eduChoice = ContinuingEduType.ACADEMIC

    /**
     * The cards are kept in creation order, and refresh updates each one of them on every change.
     */
    private val cards = mutableListOf<Card>()
    private lateinit var itemsContainer: LinearLayout
    private lateinit var totalContainer: LinearLayout
    /**
     * These two fields are kept so refresh can hide them within a card that is already showing, on
     * top of the card-level form visibility.
     */
    private lateinit var eduMonthsField: FormFieldView
    private lateinit var elderlySharedField: FormFieldView

    override fun layoutRes(): Int = R.layout.activity_deduction

    override fun titleRes(): Int = R.string.deduction_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        // input has to be loaded before any card is built, because every switch state and every
        // field's initial value is read from it.
        input = CalcPrefs.loadDeductionInput()
        // If no type is saved, eduChoice starts at ACADEMIC. Turning the switch on then uses
        // academic.
        eduChoice = input.continuingEduType ?: ContinuingEduType.ACADEMIC
        itemsContainer = findViewById(R.id.items_container)
        totalContainer = findViewById(R.id.total_container)

        // This card has no switch. Its part keeps only childCount, so its subtotal comes from
        // DeductionCalculator for children alone.
        addCard(R.string.deduction_child, R.string.deduction_standard_child) {
            DeductionInput(childCount = it.childCount)
        }.let { card ->
            addField(card, R.string.deduction_label_child_count, FieldType.INT, "人", input.childCount.toDouble()) {
                // The field reports a Double, and toInt drops any fraction. For example, 2.0
                // becomes 2.
                update(input.copy(childCount = it.toInt()))
            }
        }
        addCard(R.string.deduction_infant, R.string.deduction_standard_infant) {
            DeductionInput(infantCount = it.infantCount)
        }.let { card ->
            addField(card, R.string.deduction_label_infant_count, FieldType.INT, "人", input.infantCount.toDouble()) {
                update(input.copy(infantCount = it.toInt()))
            }
        }
        // Turning the item off sets only the type to null. copy keeps continuingEduMonths, so the
        // months come back when the item is turned on again.
        addCard(
            R.string.deduction_continuing, R.string.deduction_standard_continuing,
            isOn = { it.continuingEduType != null },
            turn = { d, on -> d.copy(continuingEduType = if (on) eduChoice else null) },
        ) {
            DeductionInput(continuingEduType = it.continuingEduType, continuingEduMonths = it.continuingEduMonths)
        }.let { card ->
            // The segments follow ContinuingEduType's order: academic, then certificate.
            card.form.addView(SegmentedView(this).apply {
                setItems(
                    listOf(getString(R.string.deduction_option_edu_academic), getString(R.string.deduction_option_edu_certificate)),
                    eduChoice.ordinal,
                ) {
                    // The form, and with it this control, is hidden while the item is off. So this
                    // copy only changes the type of an item that is already on.
                    eduChoice = ContinuingEduType.values()[it]
                    update(input.copy(continuingEduType = eduChoice))
                }
            }, matchWidth())
            eduMonthsField = addField(card, R.string.deduction_label_continuing, FieldType.INT, "月", input.continuingEduMonths.toDouble()) {
                update(input.copy(continuingEduMonths = it.toInt()))
            }
        }
        addCard(R.string.deduction_medical, R.string.deduction_standard_medical) {
            DeductionInput(medicalSelfPaid = it.medicalSelfPaid)
        }.let { card ->
            addField(card, R.string.deduction_label_medical, FieldType.AMOUNT, "元", input.medicalSelfPaid) {
                update(input.copy(medicalSelfPaid = it))
            }
        }
        // Turning the loan on clears rent; for example, rent on plus loan on gives rentEnabled =
        // true && !true = false. Turning the loan off leaves rent as it was.
        addCard(
            R.string.deduction_loan, R.string.deduction_standard_loan,
            isOn = { it.housingLoanEnabled },
            turn = { d, on -> d.copy(housingLoanEnabled = on, rentEnabled = d.rentEnabled && !on) },
        ) {
            // The loan card gets no fields, so its form has no children and refresh keeps it
            // hidden even while the item is on.
            DeductionInput(housingLoanEnabled = it.housingLoanEnabled)
        }
        addCard(
            R.string.deduction_rent, R.string.deduction_standard_rent,
            isOn = { it.rentEnabled },
            turn = { d, on -> d.copy(rentEnabled = on, housingLoanEnabled = d.housingLoanEnabled && !on) },
        ) {
            DeductionInput(rentEnabled = it.rentEnabled, rentTier = it.rentTier)
        }.let { card ->
            // The option value is the RentTier ordinal.
            val tierLabels = listOf(
                R.string.deduction_option_rent_tier1, R.string.deduction_option_rent_tier2, R.string.deduction_option_rent_tier3,
            )
            // Each option's value is its index as a Double. This relies on tierLabels listing the
            // tiers in RentTier's order.
            val options = RentTier.values().mapIndexed { i, _ -> SelectOption(i.toDouble(), getString(tierLabels[i])) }
            addField(card, R.string.deduction_label_rent, FieldType.SELECT, "", input.rentTier.ordinal.toDouble(), options) {
                // The selected Double is turned back into an index into RentTier.values().
                update(input.copy(rentTier = RentTier.values()[it.toInt()]))
            }
        }
        addCard(
            R.string.deduction_elderly, R.string.deduction_standard_elderly,
            isOn = { it.elderlyEnabled },
            turn = { d, on -> d.copy(elderlyEnabled = on) },
        ) {
            DeductionInput(
                elderlyEnabled = it.elderlyEnabled,
                elderlySoleChild = it.elderlySoleChild,
                elderlySharedMonthly = it.elderlySharedMonthly,
            )
        }.let { card ->
            card.form.addView(SegmentedView(this).apply {
                // Segment 0 means sole child and segment 1 means shared. The selected index starts
                // from elderlySoleChild the same way.
                setItems(
                    listOf(getString(R.string.deduction_option_elderly_only), getString(R.string.deduction_option_elderly_share)),
                    if (input.elderlySoleChild) 0 else 1,
                ) { update(input.copy(elderlySoleChild = it == 0)) }
            }, matchWidth())
            // The shared monthly amount only applies when the deduction is shared, and refresh
            // hides this field for a sole child.
            elderlySharedField = addField(card, R.string.deduction_label_elderly, FieldType.AMOUNT, "元", input.elderlySharedMonthly) {
                update(input.copy(elderlySharedMonthly = it))
            }
        }
        refresh()
    }

    /** 记下新条件、存回 CalcPrefs，再刷新各卡片与合计。 */
    private fun update(next: DeductionInput) {
        // The state is saved before refresh runs, so CalcPrefs already holds the new input by the
        // time the subtotals and totals are redrawn.
        input = next
        CalcPrefs.saveDeductionInput(input)
        refresh()
    }

    private fun refresh() {
        for (card in cards) {
            // Cards without a switch count as always on.
            val on = card.isOn?.invoke(input) ?: true
            // Setting the switch from here reaches its listener with the state input already
            // has, which the listener ignores.
            if (card.isOn != null) card.switch.isChecked = on
            // A form is shown only when its item is on and it actually has fields.
            card.form.visibility = if (on && card.form.childCount > 0) View.VISIBLE else View.GONE
            // Items claimed once a year (certificate, serious illness) have no monthly part, so
            // their subtotal is the annual amount.
            val r = DeductionCalculator.calculate(card.part(input))
            // The annual wording is chosen only when a part gives nothing per month but something
            // per year. For example, monthly 0 with annual 1000 shows the annual text; monthly 0
            // with annual 0 shows the monthly text with ¥0.
            card.subtotal.text = if (r.monthlyTotal == 0.0 && r.annualTotal > 0.0) {
                getString(R.string.deduction_subtotal_annual, fmt(r.annualTotal))
            } else {
                getString(R.string.deduction_subtotal_monthly, fmt(r.monthlyTotal))
            }
        }
        // The months field is shown only for the academic type. Choosing certificate hides it even
        // while the card is on.
        eduMonthsField.visibility = if (input.continuingEduType == ContinuingEduType.ACADEMIC) View.VISIBLE else View.GONE
        elderlySharedField.visibility = if (input.elderlySoleChild) View.GONE else View.VISIBLE

        // The totals come from the full input, not from summing the cards' parts.
        val total = DeductionCalculator.calculate(input)
        ResultRenderer.render(
            totalContainer,
            listOf(
                ResultRow(getString(R.string.deduction_total_monthly), fmt(total.monthlyTotal), RowStyle.HIGHLIGHT),
                ResultRow(getString(R.string.deduction_total_annual), fmt(total.annualTotal)),
            )
        )
    }

    /**
     * 加一张卡片。给出 [isOn] 与 [turn] 时显示开关：拨动开关把 [turn] 的结果存为新条件。
     */
    private fun addCard(
        nameRes: Int,
        standardRes: Int,
        isOn: ((DeductionInput) -> Boolean)? = null,
        turn: ((DeductionInput, Boolean) -> DeductionInput)? = null,
        part: (DeductionInput) -> DeductionInput,
    ): Card {
        // The card is inflated with attachToRoot false and then added to itemsContainer explicitly
        // further down.
        val view = layoutInflater.inflate(R.layout.view_deduction_item, itemsContainer, false)
        view.findViewById<TextView>(R.id.tv_item_name).setText(nameRes)
        view.findViewById<TextView>(R.id.tv_item_standard).setText(standardRes)
        val switch = view.findViewById<SwitchCompat>(R.id.switch_enabled)
        // Every card's switch has the same id: its state comes from input, not from a restore by id.
        switch.isSaveEnabled = false
        // The switch is shown and wired only when both isOn and turn are given. Any other card
        // keeps the layout's own switch visibility and has no listener.
        if (isOn != null && turn != null) {
            switch.visibility = View.VISIBLE
            switch.isChecked = isOn(input)
            // At each change, the listener compares the new state with isOn applied to the current
            // input and saves turn's result only when the two differ.
            switch.setOnCheckedChangeListener { _, checked ->
                if (checked != isOn(input)) update(turn(input, checked))
            }
        }
        itemsContainer.addView(view)
        // The Card keeps the form and subtotal views so refresh can update them later without
        // looking them up again.
        val card = Card(switch, view.findViewById(R.id.ll_form), view.findViewById(R.id.tv_item_subtotal), isOn, part)
        cards += card
        return card
    }

    /**
     * The field is returned so callers that must hide it later, such as the months and
     * shared-amount fields, can keep a reference.
     */
    private fun addField(
        card: Card,
        labelRes: Int,
        type: FieldType,
        suffix: String,
        initial: Double,
        options: List<SelectOption> = emptyList(),
        onChange: (Double) -> Unit,
    ): FormFieldView {
        val field = FormFieldView(this)
        // The key is left empty here because changes reach the screen through onChange, not by
        // key.
        field.bind(FieldSpec(key = "", labelRes = labelRes, type = type, options = options, suffix = suffix), initial)
        field.setOnValueChanged(onChange)
        card.form.addView(field, matchWidth())
        return field
    }

    /**
     * A new LayoutParams is built on each call, because the params object passed to addView
     * becomes that child's own.
     */
    private fun matchWidth() =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * Every amount on this screen, subtotals and totals alike, is written as ¥ followed by
     * Money.format's text.
     */
    private fun fmt(v: Double): String = "¥" + Money.format(v)
}
