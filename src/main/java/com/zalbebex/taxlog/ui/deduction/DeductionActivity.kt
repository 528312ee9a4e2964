package com.zalbebex.taxlog.ui.deduction

import androidx.appcompat.app.AppCompatActivity

// STUB: replaced by the helper that owns this screen.
class DeductionActivity : AppCompatActivity()
