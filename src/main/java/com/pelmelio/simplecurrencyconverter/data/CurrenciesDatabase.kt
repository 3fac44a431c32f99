/*
 * Declares the Room database with one table per entity: currencies and the three typed preference
 * tables. It is at schema version 1, exports no schema, and hands out its DAOs through the two
 * abstract accessors.
 */
package com.pelmelio.simplecurrencyconverter.data

import androidx.room.Database
import androidx.room.RoomDatabase
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.data.model.DoublePreference
import com.pelmelio.simplecurrencyconverter.data.model.LongPreference
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference

@Database(
    entities = [Currency::class, StringPreference::class, DoublePreference::class, LongPreference::class],
    version = 1,
    exportSchema = false
)
abstract class CurrenciesDatabase : RoomDatabase() {
    abstract fun currencyDao(): CurrencyDao
    abstract fun preferencesDao(): PreferencesDao
}
