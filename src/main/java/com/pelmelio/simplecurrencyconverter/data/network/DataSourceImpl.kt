/*
 * Implements DataSource with a Retrofit service whose Gson reads timestamps, rates and symbols
 * through the adapters in Utils. Each fetch calls its endpoint and posts the decoded response to
 * the matching LiveData. A failed call throws before anything is posted, so observers keep the
 * last value they received.
 */
package com.pelmelio.simplecurrencyconverter.data.network

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.pelmelio.simplecurrencyconverter.data.response.CurrencyResponse
import com.pelmelio.simplecurrencyconverter.data.response.SymbolsResponse
import com.pelmelio.simplecurrencyconverter.utils.Utils
import java.sql.Timestamp
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

/**
 * DataSource over the rates service at baseUrl.
 */
class DataSourceImpl(baseUrl: String) : DataSource {

    private interface RatesService {
        /**
         * These paths are resolved against baseUrl, which Retrofit requires to end in '/'.
         */
        @GET("latest")
        suspend fun latest(): CurrencyResponse

        @GET("symbols")
        suspend fun symbols(): SymbolsResponse
    }

    private val service = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(
            GsonConverterFactory.create(
                GsonBuilder()
                    .registerTypeAdapter(Timestamp::class.java, Utils.TimestampTypeAdapter())
                    .registerTypeAdapter(CurrencyResponse.Rates::class.java, Utils.RatesDeserializer())
                    .registerTypeAdapter(SymbolsResponse.Symbols::class.java, Utils.SymbolsDeserializer())
                    .create()
            )
        )
        .build()
        .create(RatesService::class.java)

    private val downloadedCurrencies = MutableLiveData<CurrencyResponse>()
    private val downloadedSymbols = MutableLiveData<SymbolsResponse>()

    override fun getDownloadedCurrencies(): LiveData<CurrencyResponse> = downloadedCurrencies

    override fun getDownloadedSymbols(): LiveData<SymbolsResponse> = downloadedSymbols

    override suspend fun fetchCurrencies() {
        // postValue works from any thread. Observers get the value later on the main thread, and
        // only the latest one if two posts arrive before it is dispatched.
        downloadedCurrencies.postValue(service.latest())
    }

    override suspend fun fetchSymbols() {
        downloadedSymbols.postValue(service.symbols())
    }
}
