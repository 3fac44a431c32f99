/*
 * Connects the list adapter, a drag helper and the view model. Each emission of the view model's
 * sorted list refills the adapter. The adapter callbacks and each finished drag write the first
 * selectedCount names back through the view model. The adapter's last callback returns true only
 * while more than two rows are selected.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.pelmelio.simplecurrencyconverter.ui.editCurrency

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.calcon.framework.ui.CalConActivity
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.utils.MoveItemTouchHelperCallback
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.instance

/**
 * Every stored currency, the selected ones first in their saved order. Each change is saved as
 * the comma-joined names of the selected ones.
 */
class EditCurrenciesActivity : CalConActivity(true), KodeinAware {

    override val kodein by closestKodein()
    override val di get() = kodein
    /**
     * The view model is built by the factory bound in the application graph; viewModels keeps it
     * across configuration changes.
     */
    private val viewModel: EditCurrenciesViewModel by viewModels {
        val factory: EditCurrenciesViewModelFactory by instance()
        factory
    }
    private lateinit var adapter: EditCurrenciesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_currencies)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_back)

        // The last lambda reads adapter only when it is called, which is after this assignment has
        // completed.
        adapter = EditCurrenciesAdapter(this, ::saveSelectedCurrencies, { saveSelectedCurrencies() },
            { saveSelectedCurrencies() }, { adapter.selectedCount > 2 })
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        ItemTouchHelper(MoveItemTouchHelperCallback(adapter)).attachToRecyclerView(recyclerView)

        // Each emission installs a copy, so the adapter's in-place moves never change the view
        // model's list.
        viewModel.sortedCurrencies.observe(this) {
            adapter.items = ArrayList(it)
            adapter.selectedCount = viewModel.selectedCount
            adapter.notifyDataSetChanged()
        }
    }

    private fun saveSelectedCurrencies() {
        // For example, items EUR, GBP, USD, AUD with selectedCount 3 are saved as "EUR,GBP,USD".
        viewModel.saveSelectedCurrencies(adapter.items.take(adapter.selectedCount).joinToString(",") { it.name })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
