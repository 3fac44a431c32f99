/*
 * Drives the main screen's bottom drawer and the settings screen through Robolectric, on AppTest's
 * setup. The private pickFromDrawer extension opens the sheet from the toolbar and fires one menu
 * item. One test checks the intent each item starts and that the sheet closes after each pick. The
 * other changes decimals and vibration in settings, goes back, and checks that the main screen and
 * later rate requests follow the saved values.
 */
package com.pelmelio.simplecurrencyconverter

import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.SeekBar
import android.widget.Switch
import com.calcon.framework.app.CalConConfig
import com.calcon.framework.ui.activities.WebViewActivity
import com.google.android.material.navigation.NavigationView
import com.pelmelio.simplecurrencyconverter.ui.main.MainActivity
import com.pelmelio.simplecurrencyconverter.ui.settings.SettingsActivity
import com.pelmelio.simplecurrencyconverter.ui.views.BottomNavigationDrawerFragment
import com.pelmelio.simplecurrencyconverter.utils.Settings
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SettingsAndDrawerTest : AppTest() {

    /** Opens the drawer from the toolbar's navigation icon and picks the item. */
    private fun MainActivity.pickFromDrawer(item: Int) {
        toolbar.navigationIconView!!.performClick()
        waitFor { supportFragmentManager.fragments.any { it is BottomNavigationDrawerFragment } }
        // single() throws if no drawer fragment or more than one is attached, so a sheet left open
        // from an earlier pick fails here.
        supportFragmentManager.fragments.filterIsInstance<BottomNavigationDrawerFragment>().single()
            .requireView().findViewById<NavigationView>(R.id.navigation_view)!!.menu.performIdentifierAction(item, 0)
    }

    @Test
    fun drawerItemsStartTheirIntentsAndCloseTheSheet() {
        val main = startMain()
        // Maps each drawer item to a check on the intent it must start.
        val expected = mapOf<Int, (Intent) -> Boolean>(
            R.id.nav_privacy_policy to { it.component!!.className == WebViewActivity::class.java.name && it.getStringExtra("link") == CalConConfig.getPrivacyPolicyLink() },
            R.id.nav_terms to { it.component!!.className == WebViewActivity::class.java.name && it.getStringExtra("link") == CalConConfig.getTermsOfUseLink() },
            R.id.nav_rate to { it.data.toString() == "market://details?id=com.pelmelio.simplecurrencyconverter" },
            R.id.more_apps to { it.action == Intent.ACTION_VIEW && it.data.toString().startsWith("https://play.google.com/store/apps/developer") },
            R.id.nav_settings to { it.component!!.className == SettingsActivity::class.java.name }
        )
        for ((item, matches) in expected) {
            main.pickFromDrawer(item)
            // nextStartedActivity removes the intent it returns, so each pass checks only the
            // intent started by its own pick.
            assertTrue(matches(shadowOf(main).nextStartedActivity))
            // Waiting for the sheet to close keeps the next pick from finding the old sheet.
            waitFor { main.supportFragmentManager.fragments.none { it is BottomNavigationDrawerFragment } }
        }
    }

    @Test
    fun settingsAreSavedAndUsed() {
        val main = startMain()
        main.pickFromDrawer(R.id.nav_settings)
        val settings = opened(main, SettingsActivity::class.java)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ads_consent_configure)!!.visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.ads_label)!!.visibility)

        settings.findViewById<SeekBar>(R.id.decimal_seekbar)!!.progress = 3
        assertEquals("3", settings.findViewById<android.widget.TextView>(R.id.input_decimal)!!.text.toString())
        // A fresh Settings reads storage, so this shows the seekbar change was saved at once,
        // before the screen closes.
        assertEquals(3, Settings().apply { loadSettings(app) }.decimalPlaces)
        settings.findViewById<Switch>(R.id.vibrate_switch)!!.performClick()
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)

        main.swap_button.performClick()
        // Three decimals in 0.500 match the saved progress of 3.
        waitFor { main.from_rate_view.text.toString() == "1 USD = 0.500 EUR" }
        val requests = server.requestCount
        // Advances the main looper's clock by 601 seconds; exactly two new server requests are
        // then expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(601))
        waitFor { server.requestCount == requests + 2 }
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        assertEquals(0, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }
}
