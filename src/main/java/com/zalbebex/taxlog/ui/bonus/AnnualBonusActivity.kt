package com.zalbebex.taxlog.ui.bonus

import androidx.appcompat.app.AppCompatActivity

// STUB: replaced by the helper that owns this screen.
class AnnualBonusActivity : AppCompatActivity()
