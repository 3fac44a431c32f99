/*
 * Combines the stored currency list with a comma-separated preference of selected names into one
 * published list. Selected currencies come first in their saved order, followed by the rest in
 * their original order. The number of selected currencies is kept alongside the list. Both sources
 * are observed forever and feed updateSelectedCurrencies until onCleared detaches them.
 */
package com.pelmelio.simplecurrencyconverter.ui.editCurrency

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel

import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class EditCurrenciesViewModel(
    private val currenciesRepository: CurrenciesRepository,
    private val preferencesDao: PreferencesDao
)
    : ViewModel() {

    /**
     * Both sources use observeForever, so the list is rebuilt whenever either one changes,
     * whichever arrives first, until the ViewModel is cleared.
     */
    private val observer = Observer<Any?> { updateSelectedCurrencies() }
    private val currencies = currenciesRepository.getCurrenciesAsync().apply {
        observeForever(observer)
    }
    private val selectedPreferencesNames = preferencesDao.getStringPreferenceAsync("selectedCurrencies").apply {
        observeForever(observer)
    }
    private val _sortedCurrencies = MutableLiveData<List<Currency>>().apply{
        value = ArrayList()
    }
    val sortedCurrencies: LiveData<List<Currency>>  = _sortedCurrencies
    var selectedCount = 0
        private set

    private fun updateSelectedCurrencies() {
        // Nothing is published until the currencies have loaded.
        val currencies = currencies.value ?: return
        var sortedCurr: List<Currency> = currencies
        // Without a saved preference, the count stays 0 and the list keeps the repository order.
        selectedCount = 0
        selectedPreferencesNames.value?.let { selectedNames ->
            val namesList = selectedNames.split(",")
            // Saved names that match no loaded currency are not counted.
            selectedCount = currencies.count{namesList.contains(it.name)}
            // sortedBy is stable, so unselected currencies keep their order. For example,
            // "EUR,USD" gives EUR, USD and then the others.
            sortedCurr = currencies.sortedBy {
                val i = namesList.indexOf(it.name)
                if (i == -1) Int.MAX_VALUE else i
            }
        }

        // postValue also works off the main thread, and the list is wrapped in a fresh ArrayList.
        _sortedCurrencies.postValue(ArrayList(sortedCurr))
    }

    override fun onCleared() {
        currencies.removeObserver(observer)
        selectedPreferencesNames.removeObserver(observer)
    }

    /**
     * Runs in GlobalScope, so the write is not tied to the ViewModel's lifetime.
     */
    fun saveSelectedCurrencies(selectedCurrencies: String): Job = GlobalScope.launch {
        preferencesDao.upsert(StringPreference("selectedCurrencies", selectedCurrencies))
    }
}
