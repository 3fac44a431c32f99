/*
 * Builds the app's dependency graph the first time di is read. It holds one Room database file,
 * the two DAOs taken from it, a DataSource aimed at the rates_base_url string resource, and one
 * repository built from three bound instances. The view-model factories are made anew for each
 * request, while everything else is shared for the life of the process. onCreate loads Settings
 * before any activity can ask for the graph.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.pelmelio.simplecurrencyconverter

import android.app.Application
import androidx.room.Room
import com.pelmelio.simplecurrencyconverter.data.CurrenciesDatabase
import com.pelmelio.simplecurrencyconverter.data.CurrencyDao
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.network.DataSource
import com.pelmelio.simplecurrencyconverter.data.network.DataSourceImpl
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepository
import com.pelmelio.simplecurrencyconverter.data.repository.CurrenciesRepositoryImpl
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesViewModelFactory
import com.pelmelio.simplecurrencyconverter.ui.main.MainViewModelFactory
import com.pelmelio.simplecurrencyconverter.utils.Settings
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.bind
import org.kodein.di.instance
import org.kodein.di.provider
import org.kodein.di.singleton

/**
 * Holds the object graph that the activities reach through closestKodein().
 */
class CurrencyConverterApplication : Application(), KodeinAware {

    /**
     * Kodein.lazy defers every binding until di is first read, so constructing the Application
     * builds nothing.
     */
    override val di = Kodein.lazy {
        bind<CurrenciesDatabase>() with singleton {
            Room.databaseBuilder(this@CurrencyConverterApplication, CurrenciesDatabase::class.java, "currencies.db").build()
        }
        // Each DAO comes from the bound database, so DAOs and repository all work on the same
        // database file.
        bind<CurrencyDao>() with singleton { instance<CurrenciesDatabase>().currencyDao() }
        bind<PreferencesDao>() with singleton { instance<CurrenciesDatabase>().preferencesDao() }
        bind<DataSource>() with singleton { DataSourceImpl(getString(R.string.rates_base_url)) }
        // Each instance() argument is resolved from the type of the constructor parameter it
        // fills.
        bind<CurrenciesRepository>() with singleton { CurrenciesRepositoryImpl(instance(), instance(), instance()) }
        // provider builds a fresh factory on every request, unlike the singletons above.
        bind<MainViewModelFactory>() with provider { MainViewModelFactory(instance(), instance()) }
        bind<EditCurrenciesViewModelFactory>() with provider { EditCurrenciesViewModelFactory(instance(), instance()) }
    }

    override fun onCreate() {
        super.onCreate()
        // Runs as the process starts, before any activity is created.
        Settings.instance.loadSettings(this)
    }
}
