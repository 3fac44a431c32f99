/*
 * Shows a bottom sheet whose menu opens the app's other screens: the privacy policy and terms
 * pages in WebViewActivity, the store listing for rating, the developer's store page, and
 * SettingsActivity. onCreate sets the sheet theme, onCreateView inflates the layout, and
 * onViewCreated wires up the menu. Each tap starts the chosen screen and then closes the sheet.
 */
package com.pelmelio.simplecurrencyconverter.ui.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.ui.settings.SettingsActivity
import com.calcon.framework.app.CalConConfig
import com.calcon.framework.ui.activities.WebViewActivity
import com.calcon.framework.utils.IntentHelper
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.navigation.NavigationView

class BottomNavigationDrawerFragment : BottomSheetDialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Theme_MaterialComponents_Light_BottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
            inflater.inflate(R.layout.fragment_bottomsheet, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireView returns the layout inflated in onCreateView. That layout must contain a
        // NavigationView with this id, or the listener cannot be attached and the call fails.
        requireView()
            .findViewById<NavigationView>(R.id.navigation_view)
            .setNavigationItemSelectedListener { item ->
                when (item.itemId) {

                    R.id.nav_privacy_policy -> {
                        // Both web pages pass their address to WebViewActivity under the extra key
                        // "link". The two branches differ only in which CalConConfig address they
                        // send.
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("link", CalConConfig.getPrivacyPolicyLink())
                        startActivity(intent)
                    }

                    R.id.nav_terms -> {
                        val intent = Intent(context, WebViewActivity::class.java)
                        intent.putExtra("link", CalConConfig.getTermsOfUseLink())
                        startActivity(intent)
                    }

                    R.id.nav_rate -> {
                        startActivity(IntentHelper.createIntentForGooglePlay(requireContext()))
                    }

                    R.id.more_apps -> {
                        // ACTION_VIEW with a web address lets the system choose the handler, such
                        // as a store app or a browser.
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio")
                        startActivity(intent)
                    }

                    R.id.nav_settings -> {
                        startActivity(Intent(context, SettingsActivity::class.java))
                    }

                }
                // This runs for every tap, including ids not matched above, so the sheet always
                // closes. Returning true marks the tapped item as selected.
                dismiss()
                true
            }
    }
}
