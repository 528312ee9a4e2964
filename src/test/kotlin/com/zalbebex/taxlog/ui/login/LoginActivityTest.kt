/*
 * Steps through LoginActivity's checks in order. Each tap of the login button with a step missing
 * shows a toast naming it: first the phone, then the code, then the privacy consent. Once all
 * three are given, the tap saves the phone in UserPrefs, finishes the activity and returns
 * RESULT_OK with extra_login_success set.
 */
package com.zalbebex.taxlog.ui.login

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.zalbebex.taxlog.R
import com.zalbebex.taxlog.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun refusesEachMissingStepThenSavesAccountAndReturnsSuccess() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Each tap returns the newest toast text, so an assertion sees the message raised by that
        // very tap.
        fun tap(): String {
            activity.findViewById<View>(R.id.btn_login).performClick()
            return ShadowToast.getTextOfLatestToast().toString()
        }
        assertEquals(activity.getString(R.string.login_phone_hint), tap())
        activity.findViewById<EditText>(R.id.et_phone).setText("13812345678")
        assertEquals(activity.getString(R.string.login_code_hint), tap())
        activity.findViewById<EditText>(R.id.et_code).setText("1234")
        assertEquals(activity.getString(R.string.login_privacy_required), tap())
        // A refused attempt must leave no login saved and keep the screen open.
        assertFalse(UserPrefs.isLoggedIn)
        assertFalse(activity.isFinishing)

        activity.findViewById<CheckBox>(R.id.cb_privacy).isChecked = true
        tap()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("extra_login_success", false))
        assertEquals("13812345678", UserPrefs.getUserPhone())
    }
}
