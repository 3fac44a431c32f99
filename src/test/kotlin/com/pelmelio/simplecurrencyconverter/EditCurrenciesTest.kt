/*
 * Drives the edit screen opened from the main screen. Selecting, deleting and dragging rows must
 * each rewrite selectedCurrencies, and the still-running main list must follow. Deleting when only
 * two are selected is refused with a toast. Leaving the screen must detach the view model's
 * observer.
 */
package com.pelmelio.simplecurrencyconverter

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesActivity
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesAdapter
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesViewModel
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class EditCurrenciesTest : AppTest() {
    private val EditCurrenciesActivity.list get() = findViewById<RecyclerView>(R.id.recycler_view)!!
    /**
     * Names in the adapter's current order, with the selected rows first.
     */
    private val EditCurrenciesActivity.names get() = (list.adapter as EditCurrenciesAdapter).items.map { it.name }

    private fun EditCurrenciesActivity.row(position: Int) = list.row(position)

    @Test
    fun addDeleteAndDragAreSavedAndTheMainScreenFollows() {
        val main = startMain("EUR,GBP,USD")
        main.fab.performClick()
        val edit = opened(main, EditCurrenciesActivity::class.java)
        // The selected EUR, GBP and USD keep their saved order, and the unselected AUD and JPY
        // follow.
        waitFor { edit.names == listOf("EUR", "GBP", "USD", "AUD", "JPY") }

        // Tapping the unselected JPY at position 4 appends it to the selection.
        edit.row(4).performClick()
        waitFor { stored("selectedCurrencies") == "EUR,GBP,USD,JPY" }

        edit.row(0).findViewById<View>(R.id.deleteCurrency)!!.performClick()
        // The deleted EUR leaves the selected block and ends up last, after AUD.
        assertEquals(listOf("GBP", "USD", "JPY", "AUD", "EUR"), edit.names)
        waitFor { stored("selectedCurrencies") == "GBP,USD,JPY" }

        val callback = touchCallback(edit.list)
        // Positions 0 and 1 are the selected GBP and USD; position 3 is the unselected AUD, which
        // cannot be dragged or dropped onto.
        val (gbp, usd, aud) = listOf(0, 1, 3).map { edit.list.getChildViewHolder(edit.row(it)) }
        assertEquals(0, callback.getMovementFlags(edit.list, aud))
        assertTrue(!callback.canDropOver(edit.list, gbp, aud))
        // Calling onMove and then clearView stands in for dragging GBP over USD and letting go,
        // which saves.
        callback.onMove(edit.list, gbp, usd)
        callback.clearView(edit.list, gbp)
        waitFor { stored("selectedCurrencies") == "USD,GBP,JPY" }
        // The main activity, still alive beneath, must show the same new order.
        waitFor { main.adapter.items.map { it.name } == listOf("USD", "GBP", "JPY") }
    }

    @Test
    fun theLastTwoCannotBeDeleted() {
        val main = startMain("EUR,USD")
        main.edit_button.performClick()
        val edit = opened(main, EditCurrenciesActivity::class.java)
        waitFor { edit.names.size == 5 }
        edit.row(0).findViewById<View>(R.id.deleteCurrency)!!.performClick()
        // With exactly two selected, the delete is refused: the order and the stored value stay
        // the same.
        assertEquals("There must be at least 2 currencies selected", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("EUR", "USD"), edit.names.take(2))
        assertEquals("EUR,USD", stored("selectedCurrencies"))
        shadowOf(edit).clickMenuItem(android.R.id.home)
        assertTrue(edit.isFinishing)
        // Clearing the store ends the view model; its private currencies LiveData must then have
        // no observers left.
        val viewModel = ViewModelProvider(edit)[EditCurrenciesViewModel::class.java]
        edit.viewModelStore.clear()
        val currencies = EditCurrenciesViewModel::class.java.getDeclaredField("currencies").apply { isAccessible = true }
        assertFalse((currencies.get(viewModel) as LiveData<*>).hasObservers())
    }
}
