/*
 * Stores a vibration on/off flag in the "prefs" preferences file, which is separate from the
 * "settings" file that Settings uses. playVibration plays a short vibration only when the flag is
 * on. The flag defaults to on when it has never been set.
 */
package com.pelmelio.simplecurrencyconverter.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

object VibrateUtils {
    private const val PROPERTY = "vibrationEnabled"

    fun getEnabled(context: Context): Boolean {
        return context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean(PROPERTY, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        val editor = context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
        editor.putBoolean(PROPERTY, enabled)
        editor.apply()
    }

    fun playVibration(context: Context) = with(context) {
        if (getEnabled(this)) {
            val vibrationService = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Both branches vibrate once for 300 ms. VibrationEffect exists only from API 26,
                // so older devices use the plain duration overload.
                vibrationService.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                //deprecated in API 26
                vibrationService.vibrate(300)
            }
        }
    }
}
