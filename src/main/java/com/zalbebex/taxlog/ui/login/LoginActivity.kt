/*
 * Phone log-in. The log-in button refuses an empty phone, an empty code or an unticked privacy
 * box, each with its own toast; otherwise it saves the phone through UserPrefs and finishes with
 * RESULT_OK and EXTRA_LOGIN_SUCCESS, which ProfileFragment's launcher reads.
 * Sending and checking verification codes is a sign-in service's work and is not rebuilt here:
 * the code step is a plain stand-in that accepts any non-empty code, and btn_send_code only shows
 * login_code_sent.
 */
package com.zalbebex.taxlog.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.StringRes
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.ui.calc.BaseCalcActivity
import com.zalbebex.taxlog.util.UserPrefs

/**
 * 手机号 + 验证码登录页；登录成功后保存账户并带结果返回。
 */
class LoginActivity : BaseCalcActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var cbPrivacy: CheckBox

    override fun layoutRes(): Int = R.layout.activity_login

    override fun titleRes(): Int = R.string.login_title

    override fun onContentReady(savedInstanceState: Bundle?) {
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        cbPrivacy = findViewById(R.id.cb_privacy)

        // 验证码发送为占位：只提示已发送
        findViewById<View>(R.id.btn_send_code).setOnClickListener { toast(R.string.login_code_sent) }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    /** 依次校验手机号、验证码、隐私勾选；全部通过才保存登录并返回。 */
    private fun login() {
        val phone = etPhone.text.toString().trim()
        val code = etCode.text.toString().trim()
        when {
            phone.isEmpty() -> toast(R.string.login_phone_hint)
            code.isEmpty() -> toast(R.string.login_code_hint)
            !cbPrivacy.isChecked -> toast(R.string.login_privacy_required)
            else -> {
                UserPrefs.saveLogin(phone)
                toast(R.string.login_success_toast)
                setResult(RESULT_OK, Intent().putExtra(EXTRA_LOGIN_SUCCESS, true))
                finish()
            }
        }
    }

    private fun toast(@StringRes res: Int) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show()
    }

    companion object {
        /** 结果 Intent 中的登录成功标记（ProfileFragment 读取）。 */
        const val EXTRA_LOGIN_SUCCESS = "extra_login_success"
    }
}
