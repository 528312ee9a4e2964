package com.zalbebex.taxlog.ui.calc

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.zalbebex.taxlog.R

// STUB: the calculator helper replaces this file.
class CalculatorActivity : BaseCalcActivity() {
    override fun layoutRes(): Int = R.layout.activity_info_page
    override fun onContentReady(savedInstanceState: Bundle?) = Unit

    companion object {
        private const val EXTRA_TOOL_ID = "extra_tool_id"
        fun intent(context: Context, toolId: String): Intent =
            Intent(context, CalculatorActivity::class.java).putExtra(EXTRA_TOOL_ID, toolId)
    }
}
