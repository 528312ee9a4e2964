/*
 * Clicks each bottom-navigation tab and checks that only its fragment is unhidden and its tab view
 * is selected. It then checks that switching away and back reuses the fragment instance found by
 * tag, and that recreate() brings back the last open tab. shown() lists the classes of non-hidden
 * fragments, so the tabs must swap by hiding and showing fragments rather than removing them.
 */
package com.zalbebex.taxlog.ui.main

import android.os.Looper
import android.view.View
import com.zalbebex.taxlog.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun bottomNavShowsEachTabKeepsInstancesAndRecreationReopensTheOpenTab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        fun fm() = controller.get().supportFragmentManager
        fun shown() = fm().fragments.filter { !it.isHidden }.map { it.javaClass }
        fun open(id: Int) {
            controller.get().findViewById<View>(id).performClick()
            // Idling runs the fragment transaction the click posts before shown() inspects the
            // manager.
            shadowOf(Looper.getMainLooper()).idle()
        }
        listOf(
            R.id.tab_salary to SalaryCompareFragment::class.java,
            R.id.tab_sources to IncomeSourcesFragment::class.java,
            R.id.tab_burden to FixedBurdenFragment::class.java,
            R.id.tab_profile to ProfileFragment::class.java,
        ).forEach { (id, cls) ->
            open(id)
            assertEquals(listOf(cls), shown())
            assertTrue(controller.get().findViewById<View>(id).isSelected)
        }
        val profile = fm().findFragmentByTag("tag_profile")
        open(R.id.tab_sources)
        open(R.id.tab_profile)
        // assertSame checks identity: returning to a tab must not create a new fragment.
        assertSame(profile, fm().findFragmentByTag("tag_profile"))

        controller.recreate()
        // After recreation the profile tab, opened last, is the only one shown.
        assertEquals(listOf(ProfileFragment::class.java), shown())
        assertTrue(controller.get().findViewById<View>(R.id.tab_profile).isSelected)
    }
}
