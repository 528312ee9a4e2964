/*
 * Runs one ToolRegistry tool, chosen by the id in the intent: one FormFieldView per FieldSpec,
 * started at its default, the tool's result rows redrawn on every field change, and a button that
 * saves the current inputs and first result row to HistoryStore. An unknown id toasts and closes.
 */
package com.zalbebex.taxlog.ui.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.store.HistoryRecord
import com.zalbebex.taxlog.store.HistoryStore
import com.zalbebex.taxlog.tool.ResultRow
import com.zalbebex.taxlog.tool.ToolRegistry
import com.zalbebex.taxlog.tool.ToolSpec
import com.zalbebex.taxlog.ui.widget.FormFieldView

class CalculatorActivity : BaseCalcActivity() {

    /** The tool named by the intent; null when ToolRegistry does not know the id. */
    private val spec: ToolSpec? by lazy {
        intent.getStringExtra(EXTRA_TOOL_ID)?.let { ToolRegistry.find(it) }
    }

    /** Current input of each field by FieldSpec.key, in form order. */
    private val values = linkedMapOf<String, Double>()
    private var rows: List<ResultRow> = emptyList()
    private lateinit var resultContainer: LinearLayout

    override fun layoutRes(): Int = R.layout.activity_calculator

    override fun titleRes(): Int? = spec?.titleRes

    override fun onContentReady(savedInstanceState: Bundle?) {
        val spec = spec
        if (spec == null) {
            Toast.makeText(this, R.string.calc_tool_not_found, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        findViewById<ImageView>(R.id.iv_icon).setImageResource(spec.iconRes)
        findViewById<TextView>(R.id.tv_summary).setText(spec.summaryRes)
        resultContainer = findViewById(R.id.result_container)

        val form = findViewById<LinearLayout>(R.id.form_container)
        findViewById<View>(R.id.form_card).visibility = if (spec.fields.isEmpty()) View.GONE else View.VISIBLE
        for (field in spec.fields) {
            val initial = savedInstanceState?.takeIf { it.containsKey(field.key) }?.getDouble(field.key)
                ?: field.defaultValue
            values[field.key] = initial
            form.addView(FormFieldView(this).apply {
                bind(field, initial)
                setOnValueChanged {
                    values[field.key] = it
                    recalculate()
                }
            })
        }
        findViewById<View>(R.id.btn_save).setOnClickListener { save(spec) }
        recalculate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        values.forEach { (key, value) -> outState.putDouble(key, value) }
    }

    private fun recalculate() {
        val spec = spec ?: return
        rows = spec.calculator(values)
        ResultRenderer.render(resultContainer, rows)
    }

    /** Saves the inputs with "label value" of the first result row as the summary. */
    private fun save(spec: ToolSpec) {
        HistoryStore.add(
            HistoryRecord(
                toolId = spec.id,
                title = getString(spec.titleRes),
                summary = rows.firstOrNull()?.let { "${it.label} ${it.value}" } ?: "",
                timestamp = System.currentTimeMillis(),
                params = LinkedHashMap(values),
            )
        )
        Toast.makeText(this, R.string.calc_saved_to_history, Toast.LENGTH_SHORT).show()
    }

    companion object {
        private const val EXTRA_TOOL_ID = "extra_tool_id"

        /** Opens the calculator of the ToolRegistry tool [toolId]. */
        fun intent(context: Context, toolId: String): Intent =
            Intent(context, CalculatorActivity::class.java).putExtra(EXTRA_TOOL_ID, toolId)
    }
}
