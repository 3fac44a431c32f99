/*
 * Builds an EditCurrenciesViewModel from the repository and preferences DAO it holds.
 */
package com.pelmelio.simplecurrencyconverter.ui.editCurrency

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository

class EditCurrenciesViewModelFactory(
    private val currenciesRepository: CurrenciesRepository,
    private val preferencesDao: PreferencesDao
): ViewModelProvider.NewInstanceFactory() {

    /**
     * modelClass is ignored, and the result is cast to whatever type the caller requested.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return EditCurrenciesViewModel(currenciesRepository, preferencesDao) as T
    }
}
