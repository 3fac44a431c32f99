/*
 * Checks the storage side against the mock server. Fetched rates and symbols end up merged into
 * the currencies table along with a lastUpdate string. A later rates fetch changes the value but
 * keeps the name. Preferences of different types under one key stay separate, and unknown keys
 * read as 0.
 */
package com.pelmelio.simplecurrencyconverter

import com.pelmelio.simplecurrencyconverter.data.CurrencyDao
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.model.LongPreference
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference
import com.pelmelio.simplecurrencyconverter.data.network.DataSource
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataTest : AppTest() {
    private fun currency(name: String) = runBlocking { inject<CurrencyDao>().allCurrencies() }.firstOrNull { it.name == name }

    @Test
    fun fetchesReachTheDatabaseThroughTheRepository() {
        // Only builds the repository singleton, so whatever it sets up when constructed is in
        // place before the fetches.
        inject<CurrenciesRepository>()
        val source = inject<DataSource>()
        // Both responses arrive before either is stored: each store keeps what the other wrote.
        runBlocking { source.fetchCurrencies(); source.fetchSymbols() }
        waitFor { currency("USD")?.fullName == "US Dollar" && stored("lastUpdate") != null }
        // The mock rates give USD 2.0 against EUR, which is stored as the Float 2f.
        assertEquals(2f, currency("USD")!!.value)
        // lastUpdate must be a "yyyy-MM-dd HH:mm:ss" string.
        assertTrue(stored("lastUpdate")!!.matches(Regex("20\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")))
        // Only USD changes, so the next /latest body carries 3.0 for it.
        rates = rates + ("USD" to 3.0)
        runBlocking { source.fetchCurrencies() }
        waitFor { currency("USD")?.value == 3f }
        assertEquals("US Dollar", currency("USD")!!.fullName)
    }

    @Test
    fun eachPreferenceTypeKeepsItsOwnValue() = runBlocking {
        val preferences = inject<PreferencesDao>()
        preferences.upsert(StringPreference("lastUpdate", "2024-05-01 10:00:00"))
        // The same key goes into the long table, and the string row must stay untouched.
        preferences.upsert(LongPreference("lastUpdate", 1714557600))
        assertEquals("2024-05-01 10:00:00", stored("lastUpdate"))
        assertEquals(1714557600L, preferences.getLongPreference("lastUpdate"))
        // Keys with no row fall back to 0 through the IFNULL in the queries.
        assertEquals(0L, preferences.getLongPreference("unknown"))
        assertEquals(0.0, preferences.getDoublePreference("unknown"), 0.0)
    }
}
