/*
 * Fills the settings screen with the stored decimal-places and vibration values. Each change is
 * written back as soon as it happens, with no save step. The seekbar's progress is the
 * decimal-place count, and a text label mirrors it. The ads-consent row is shown only when
 * AdsConsent's callback reports a form available.
 */
package com.pelmelio.simplecurrencyconverter.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.utils.Settings
import com.pelmelio.simplecurrencyconverter.utils.VibrateUtils
import com.calcon.framework.ads.AdsConsent
import com.calcon.framework.ui.CalConActivity

class SettingsActivity : CalConActivity(true) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        title = "Settings"

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)

        // Progress is set before the listener is attached, so filling in the saved value doesn't
        // write it straight back.
        findViewById<SeekBar>(R.id.decimal_seekbar).progress = Settings.instance.decimalPlaces
        // The label is filled by hand here because the listener that normally updates it isn't
        // attached yet.
        findViewById<TextView>(R.id.input_decimal).text = Settings.instance.decimalPlaces.toString()
        findViewById<SeekBar>(R.id.decimal_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.input_decimal).text = progress.toString()
                // A write happens on every progress change, whether or not fromUser is true. The
                // empty tracking callbacks mean nothing waits for the drag to end.
                Settings.instance.setDecimalPlaces(this@SettingsActivity, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // The switch is set before its listener is attached, again so the initial value isn't
        // written back.
        findViewById<Switch>(R.id.vibrate_switch).isChecked = VibrateUtils.getEnabled(this)
        findViewById<Switch>(R.id.vibrate_switch).setOnCheckedChangeListener { _, enabled -> VibrateUtils.setEnabled(this, enabled) }

        // The button and its label are shown or hidden together. Until this callback runs, they
        // keep the visibility given in the layout.
        AdsConsent.isConsentFormAvailable(this) { available ->
            findViewById<Button>(R.id.ads_consent_configure).visibility = if (available) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.ads_label).visibility = if (available) View.VISIBLE else View.GONE
        }
        // The click listener is attached either way. When no form is available, the button is
        // simply hidden.
        findViewById<Button>(R.id.ads_consent_configure).setOnClickListener { AdsConsent.openConsentForm(this) }

    }

    /**
     * Finishing the activity on the up arrow returns to whatever screen launched it. Returning
     * true marks the navigation as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
