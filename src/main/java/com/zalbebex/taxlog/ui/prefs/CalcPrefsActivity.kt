package com.zalbebex.taxlog.ui.prefs

import androidx.appcompat.app.AppCompatActivity

// STUB: replaced by the helper that owns this screen.
class CalcPrefsActivity : AppCompatActivity()
