/*
 * Stores key-value preferences in three tables, one per value type. Each upsert replaces the row
 * with the same key in that type's table only. Strings are read as LiveData; doubles and longs are
 * read through suspend calls.
 */
package com.pelmelio.simplecurrencyconverter.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelmelio.simplecurrencyconverter.data.model.DoublePreference
import com.pelmelio.simplecurrencyconverter.data.model.LongPreference
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference

@Dao
interface PreferencesDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(preference: StringPreference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(preference: DoublePreference)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(preference: LongPreference)

    /**
     * The LiveData emits null while no row has the key, and emits again after the table changes.
     */
    @Query("SELECT value FROM string_preferences WHERE `key` = :key")
    fun getStringPreferenceAsync(key: String): LiveData<String>

    /** 0 when nothing is stored under the key. */
    @Query("SELECT IFNULL((SELECT value FROM double_preferences WHERE `key` = :key), 0)")
    suspend fun getDoublePreference(key: String): Double

    /** 0 when nothing is stored under the key. */
    @Query("SELECT IFNULL((SELECT value FROM long_preferences WHERE `key` = :key), 0)")
    suspend fun getLongPreference(key: String): Long
}
