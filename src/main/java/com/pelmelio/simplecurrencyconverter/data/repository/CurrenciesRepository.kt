/*
 * Declares the currency data contract: a LiveData list of currencies, a one-shot suspend read of
 * the same list, and a suspend updateData call.
 */
package com.pelmelio.simplecurrencyconverter.data.repository

import androidx.lifecycle.LiveData
import com.pelmelio.simplecurrencyconverter.data.model.Currency

interface CurrenciesRepository {
    fun getCurrenciesAsync() : LiveData<List<Currency>>
    suspend fun getCurrencies() : List<Currency>
    suspend fun updateData()
}
