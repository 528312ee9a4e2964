package com.zalbebex.taxlog.ui.login

import androidx.appcompat.app.AppCompatActivity

// STUB: replaced by the helper that owns this screen.
class LoginActivity : AppCompatActivity()
