/*
 * Builds the list of selected currencies by matching the names stored in the "selectedCurrencies"
 * preference against the repository's currency list. Both sources share one observer, so a change
 * to either rebuilds the selection in the stored order. It also reads and writes the conversion
 * amount, the last update time and the selection through preferencesDao. The observers stay
 * registered until onCleared removes them.
 */
package com.pelmelio.simplecurrencyconverter.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.data.model.DoublePreference
import com.pelmelio.simplecurrencyconverter.data.model.LongPreference
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository

class MainViewModel(
    private val currenciesRepository: CurrenciesRepository,
    private val preferencesDao: PreferencesDao
) : ViewModel() {
    /**
     * One observer serves both LiveData sources, so whichever changes, the selection is rebuilt
     * from the latest values of both.
     */
    private val observer = Observer<Any?> {
        updateSelectedCurrencies()
    }
    val currencies = currenciesRepository.getCurrenciesAsync().apply {
        observeForever(observer)
    }
    private val selectedPreferencesNames = preferencesDao.getStringPreferenceAsync("selectedCurrencies").apply {
        observeForever(observer)
    }
    private val _selectedCurrencies = MutableLiveData<List<Currency>>()
    init {
        _selectedCurrencies.value = ArrayList()
    }

    private fun updateSelectedCurrencies() {
        // Nothing is built until the currency list has loaded. If the preference is null, the
        // result is an empty list.
        if (currencies.value == null) return
        val selectedList = ArrayList<Currency>()
        val selectedNames = selectedPreferencesNames.value?.split(",")
        // The stored name order decides the list order, and names with no matching currency are
        // left out. "EUR,USD,XYZ" gives EUR and USD if there is no XYZ.
        selectedNames?.forEach { selectedName ->
            val selectedItem =
                currencies.value!!.firstOrNull { currency -> currency.name == selectedName }
            selectedItem?.let {
                selectedList.add(it)
            }
        }

        // postValue is used so the update may come from any thread, and the list is delivered on
        // the main thread.
        _selectedCurrencies.postValue(selectedList)
    }

    override fun onCleared() {
        currencies.removeObserver(observer)
        selectedPreferencesNames.removeObserver(observer)
    }

    val selectedCurrencies: LiveData<List<Currency>> = _selectedCurrencies
    val lastUpdate: LiveData<String> =
        preferencesDao.getStringPreferenceAsync("lastUpdate")


    suspend fun getLastValue(): Double =
        preferencesDao.getDoublePreference("convertingAmount")

    suspend fun saveLastValue(value: Double) {
        preferencesDao.upsert(DoublePreference("convertingAmount", value))
    }

    suspend fun getLastUpdateTime(): Long =
        preferencesDao.getLongPreference("lastUpdate")

    suspend fun updateData() {
        // The time is stored in seconds since the epoch, before the repository refresh runs.
        preferencesDao.upsert(LongPreference("lastUpdate", System.currentTimeMillis() / 1000))
        currenciesRepository.updateData()
    }

    suspend fun saveSelectedCurrencies(selectedCurrencies: String) {
        preferencesDao.upsert(StringPreference("selectedCurrencies", selectedCurrencies))
    }
}
