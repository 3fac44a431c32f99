/*
 * Holds the decimal-places setting in one shared instance, which is read from and written to the
 * "settings" preferences file. decimalPlaces stays at 2 until loadSettings runs. setDecimalPlaces
 * updates the field at once, while apply writes to disk in the background.
 */
package com.pelmelio.simplecurrencyconverter.utils

import android.content.Context

class Settings : SettingsConstants {

    companion object {
        @JvmField
        val instance: Settings = Settings()
    }

    var decimalPlaces: Int = 2
        private set

    /**
     * A missing key also yields 2, matching the field's starting value.
     */
    fun loadSettings(context: Context) {
        decimalPlaces = context.getSharedPreferences(SettingsConstants.kSettings, Context.MODE_PRIVATE)
            .getInt(SettingsConstants.kDecimalPlaces, 2)
    }

    fun setDecimalPlaces(context: Context, decimalPlaces: Int) {
        val editor = context.getSharedPreferences(SettingsConstants.kSettings, Context.MODE_PRIVATE).edit()
        editor.putInt(SettingsConstants.kDecimalPlaces, decimalPlaces)
        editor.apply()
        this.decimalPlaces = decimalPlaces
    }

}
