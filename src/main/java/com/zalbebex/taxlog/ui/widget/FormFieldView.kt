/*
 * One labelled form row built from a FieldSpec: a number input with its suffix, or for SELECT a
 * tappable value that opens SelectDialog over the spec's options. bind sets the first value
 * without calling the change listener; setValue calls it, typing calls it on each edit.
 */
package com.zalbebex.taxlog.ui.widget

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.tax.Money
import com.zalbebex.taxlog.tool.FieldSpec
import com.zalbebex.taxlog.tool.FieldType

class FormFieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val labelView = TextView(context).apply {
        id = R.id.tv_label
        setTextAppearance(R.style.TextAppearance_TaxCalc_Body)
        minWidth = resources.getDimensionPixelSize(R.dimen.form_label_min_width)
    }
    private val input = EditText(context, null, 0, R.style.Widget_TaxCalc_InputField).apply {
        id = R.id.field_input
        isSingleLine = true
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
    }
    private val suffixView = TextView(context).apply {
        id = R.id.tv_suffix
        setTextAppearance(R.style.TextAppearance_TaxCalc_Secondary)
    }
    private var spec: FieldSpec? = null
    private var current = 0.0
    private var silent = false
    private var listener: ((Double) -> Unit)? = null

    init {
        // Every row's input shares the id field_input, so the framework must not save and
        // restore it by id: the screen gives each row its value through bind.
        isSaveFromParentEnabled = false
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val gap = resources.getDimensionPixelSize(R.dimen.element_gap) / 2
        setPadding(0, gap, 0, gap)
        addView(labelView)
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(suffixView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { marginStart = gap })
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                if (spec?.type == FieldType.SELECT) return
                current = s?.toString()?.replace(",", "")?.toDoubleOrNull() ?: 0.0
                if (!silent) listener?.invoke(current)
            }
        })
    }

    fun bind(spec: FieldSpec, initial: Double) {
        this.spec = spec
        labelView.setText(spec.labelRes)
        suffixView.text = spec.suffix
        if (spec.type == FieldType.SELECT) {
            input.isFocusable = false
            input.isCursorVisible = false
            input.setOnClickListener {
                val index = spec.options.indexOfFirst { it.value == current }
                SelectDialog.show(context, labelView.text.toString(), spec.options.map { it.label }, index) {
                    setValue(spec.options[it].value)
                }
            }
        } else {
            input.inputType = when (spec.type) {
                FieldType.INT -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                else -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
            }
        }
        setValueSilent(initial)
    }

    fun setOnValueChanged(l: (Double) -> Unit) {
        listener = l
    }

    fun value(): Double = current

    fun setValue(v: Double) {
        setValueSilent(v)
        listener?.invoke(current)
    }

    fun setHint(hint: CharSequence) {
        input.hint = hint
    }

    private fun setValueSilent(v: Double) {
        silent = true
        current = v
        val s = spec
        input.setText(
            when {
                s?.type == FieldType.SELECT -> s.options.firstOrNull { it.value == v }?.label ?: ""
                s?.type == FieldType.INT || v == Math.floor(v) -> v.toLong().toString()
                else -> Money.round(v).toString()
            }
        )
        silent = false
    }
}
