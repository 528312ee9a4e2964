package com.zalbebex.taxlog.ui.mortgage

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.zalbebex.taxlog.tax.MortgageInput

// STUB: the burden helper replaces this file.
class MortgageDetailActivity : AppCompatActivity() {
    companion object {
        fun intent(context: Context, input: MortgageInput, compare: Boolean): Intent =
            Intent(context, MortgageDetailActivity::class.java)
    }
}
