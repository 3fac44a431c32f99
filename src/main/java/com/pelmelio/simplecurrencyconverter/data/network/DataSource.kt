package com.pelmelio.simplecurrencyconverter.data.network

import androidx.lifecycle.LiveData
import com.pelmelio.simplecurrencyconverter.data.response.CurrencyResponse
import com.pelmelio.simplecurrencyconverter.data.response.SymbolsResponse

/**
 * Fetches rates and symbols. Each fetch publishes its response in the LiveData below and throws
 * to the caller when it fails.
 */
interface DataSource {
    fun getDownloadedCurrencies(): LiveData<CurrencyResponse>
    fun getDownloadedSymbols(): LiveData<SymbolsResponse>
    suspend fun fetchCurrencies()
    suspend fun fetchSymbols()
}
