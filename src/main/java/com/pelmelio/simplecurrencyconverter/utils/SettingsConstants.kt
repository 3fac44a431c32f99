/*
 * Defines the preferences file name and the key that Settings reads and writes.
 */
package com.pelmelio.simplecurrencyconverter.utils

interface SettingsConstants {
    companion object {
        const val kSettings = "settings"
        const val kDecimalPlaces = "decimal_places"
    }
}
