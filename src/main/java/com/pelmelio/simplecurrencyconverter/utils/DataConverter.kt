/*
 * Converts between Date and epoch milliseconds, passing null through in both directions.
 */
package com.pelmelio.simplecurrencyconverter.utils

import java.util.Date

class DataConverter {
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
}
