/*
 * Reads all currencies ordered by their name column, either once through a suspend call or as
 * LiveData that emits again after table changes, and writes lists in which a row with an existing
 * name is replaced.
 */
package com.pelmelio.simplecurrencyconverter.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelmelio.simplecurrencyconverter.data.model.Currency

@Dao
interface CurrencyDao {
    @Query("SELECT * FROM currencies ORDER BY name")
    suspend fun allCurrencies(): List<Currency>

    @Query("SELECT * FROM currencies ORDER BY name")
    fun getAllCurrenciesAsync(): LiveData<List<Currency>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(currencies: List<Currency>)
}
