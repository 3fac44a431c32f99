/*
 * Creates a MainViewModel from the given repository and DAO for any requested modelClass, casting
 * it to T so the ViewModel framework can build one that takes constructor arguments.
 */
package com.pelmelio.simplecurrencyconverter.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository

class MainViewModelFactory(
    private val currenciesRepository: CurrenciesRepository,
    private val preferencesDao: PreferencesDao
) : ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return MainViewModel(currenciesRepository, preferencesDao) as T
    }

}
