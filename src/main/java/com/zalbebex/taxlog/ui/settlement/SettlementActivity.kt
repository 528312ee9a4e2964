package com.zalbebex.taxlog.ui.settlement

import androidx.appcompat.app.AppCompatActivity

// STUB: replaced by the helper that owns this screen.
class SettlementActivity : AppCompatActivity()
