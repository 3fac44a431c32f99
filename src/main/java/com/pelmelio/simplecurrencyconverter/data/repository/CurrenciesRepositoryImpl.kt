package com.pelmelio.simplecurrencyconverter.data.repository

import androidx.lifecycle.LiveData
import com.pelmelio.simplecurrencyconverter.data.CurrencyDao
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference
import com.pelmelio.simplecurrencyconverter.data.network.DataSource
import com.pelmelio.simplecurrencyconverter.data.response.CurrencyResponse
import com.pelmelio.simplecurrencyconverter.data.response.SymbolsResponse
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CurrenciesRepositoryImpl (private val currencyDao: CurrencyDao,
                                private val preferencesDao: PreferencesDao,
                                private val dataSource: DataSource)
    : CurrenciesRepository {

    /**
     * Formats with the device's default locale and time zone.
     */
    private val formatter =  SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

    /**
     * Each persist reads what the one before it stored, so they run one at a time, in the order
     * the responses arrived: the lock is taken before the first suspension.
     */
    private val persistLock = Mutex()

    /**
     * observeForever delivers the value already held, if any, and then every later one. Results of
     * updateData reach the database only through these observers.
     */
    init {
        // When the fetch process is finished, persist the results in database
        dataSource.getDownloadedCurrencies().observeForever { newCurrencies ->
            persistFetchedCurrencies(newCurrencies)
        }

        dataSource.getDownloadedSymbols().observeForever { newSymbols ->
            persistFetchedSymbols(newSymbols)
        }
    }

    /**
     * Examines the fetched Currency Object contents and stores in the database and preferences.
     *
     * @param fetchedCurrencies the Currency Object to persist in database
     */
    private fun persistFetchedCurrencies(fetchedCurrencies: CurrencyResponse) {
        // All DB interaction must run in a coroutine, but this code runs in a LiveData observer,
        // which is on the main thread, so use Global scope to continue from here in another thread
        GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { persistLock.withLock {
            // Get previously saved currencies and copy their full names
            // into the new ones
            val oldCurrencies: List<Currency> = currencyDao.allCurrencies()
            // If rates is null, nothing is upserted, but the timestamp below is still saved.
            fetchedCurrencies.rates?.rates?.let {
                for (newCurrency: Currency in it) {
                    for (oldCurrency: Currency in oldCurrencies) {
                        if (newCurrency.name == oldCurrency.name) {
                            // Carried over so that upserting the fetched rows keeps the full name
                            // already stored. A fetched row with no stored match keeps whatever
                            // the response gave.
                            newCurrency.fullName = oldCurrency.fullName
                        }
                    }
                }
                // Save the new currencies and rates to the database
                currencyDao.upsert(it)
            }

            // Save the timestamp of the latest update in preferences
            fetchedCurrencies.timestamp?.let {
                val stringTimestamp: String = formatter.format(it)
                // The key lastUpdate holds the time of the latest rates response.
                preferencesDao.upsert(StringPreference("lastUpdate", stringTimestamp))
            }
        } }
    }

    /**
     * Examines the fetched Symbol Object contents and stores in the database.
     *
     * @param fetchedSymbols the Symbol Object to persist in database
     */
    private fun persistFetchedSymbols(fetchedSymbols: SymbolsResponse) {
        // All DB interaction must run in a coroutine, but this code runs in a LiveData observer,
        // which is on the main thread, so use Global scope to continue from here in another thread
        GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) { persistLock.withLock {
            // Get previously saved currencies and copy their rate values
            // into the new ones
            val oldCurrencies: List<Currency> = currencyDao.allCurrencies()
            fetchedSymbols.symbols?.symbols?.let {
                for (newCurrency: Currency in it) {
                    for (oldCurrency: Currency in oldCurrencies) {
                        if (newCurrency.name == oldCurrency.name) {
                            // Carried over so that upserting the symbol rows keeps the stored
                            // rate.
                            newCurrency.value = oldCurrency.value
                        }
                    }
                }
                // Save the new currencies to the database
                currencyDao.upsert(it)
            }
        } }
    }

    /**
     * Only starts the fetches. Persisting happens in the observers registered in init.
     */
    override suspend fun updateData() {
        dataSource.fetchCurrencies()
        dataSource.fetchSymbols()
    }

    override fun getCurrenciesAsync() : LiveData<List<Currency>> {
        return currencyDao.getAllCurrenciesAsync()
    }

    override suspend fun getCurrencies() : List<Currency> {
        return currencyDao.allCurrencies()
    }
}
