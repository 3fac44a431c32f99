/*
 * Exercises the main screen end to end against the mock rates, where EUR is 1, USD 2, GBP 0.5 and
 * JPY 100. Amounts are entered through the keypad as a user would. Every action that reorders
 * currencies is checked by the selectedCurrencies value it stores. Displayed strings are compared
 * exactly, including two decimals and a space between thousands. Time-based behaviour is driven by
 * idling the main looper, and dialogs and touch callbacks are driven directly on their objects.
 */
package com.pelmelio.simplecurrencyconverter

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.Vibrator
import android.preference.PreferenceManager
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesActivity
import com.pelmelio.simplecurrencyconverter.ui.main.MainActivity
import com.pelmelio.simplecurrencyconverter.ui.main.MainViewModel
import com.pelmelio.simplecurrencyconverter.ui.main.selectCurrencyDialog.SelectCurrencyDialog
import com.pelmelio.simplecurrencyconverter.utils.Utils
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class MainActivityTest : AppTest() {

    /**
     * Maps each character to a keypad button. The operators, '.', '<' (delete) and '=' (done) have
     * named ids. Any other character, such as a digit, is looked up by reflection as
     * button_<char>.
     */
    private fun MainActivity.type(keys: String) = keys.forEach { key ->
        val id = when (key) {
            '+' -> R.id.button_addition; '-' -> R.id.button_subtraction; '*' -> R.id.button_multiplication
            '/' -> R.id.button_divide; '.' -> R.id.button_comma; '<' -> R.id.button_delete; '=' -> R.id.button_done
            else -> R.id::class.java.getField("button_$key").getInt(null)
        }
        calculator_view.findViewById<View>(id)!!.performClick()
    }

    /** Sets the amount through the keypad, as a user does. */
    private fun MainActivity.enter(amount: String) {
        // Tapping the input opens the keypad, clear empties the expression, and the closing '='
        // applies the amount and hides the keypad.
        input_view.performClick()
        clear_button.performClick()
        type("$amount=")
    }

    private fun MainActivity.row(position: Int) = recycler_view.row(position)

    private fun View.text(id: Int) = findViewById<android.widget.TextView>(id)!!.text.toString()

    @Test
    fun firstStartClearsConsentKeysFetchesAndOpensTheEditScreen() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        // One key with the consent prefix and one without, so the test can tell that only the
        // first is removed.
        preferences.edit().putString("IABTCF_TCString", "x").putString("kept", "y").commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With no stored selection, the first start must open the edit screen by itself.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        opened(activity, EditCurrenciesActivity::class.java)
        assertFalse(preferences.contains("IABTCF_TCString"))
        assertTrue(preferences.contains("kept"))
        // The header shows the fetch time once the rates have arrived.
        waitFor { activity.updated_date_time.text.matches(Regex("Updated \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) }
    }

    @Test
    fun serverDownShowsTheOverlayAndRetryFetches() {
        // Every request gets a 503 until down is reset.
        down = true
        select("EUR,USD")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { server.requestCount > 0 }
        // A failed load replaces the loading shimmer with the overlay.
        waitFor { activity.overlay.visibility == View.VISIBLE && activity.shimmer_view.visibility == View.GONE }
        down = false
        // Retry fetches again, this time successfully, which fills the list and hides the overlay.
        activity.retry_button.performClick()
        waitFor { activity.adapter.items.size == 2 }
        assertEquals(View.GONE, activity.overlay.visibility)
    }

    @Test
    fun countdownRefetchesAndVibrates() {
        val activity = startMain()
        val requests = server.requestCount
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The loose ranges allow for the time startMain already spent idling the looper.
        assertTrue(activity.input_progress_time.text.matches(Regex("09:5\\d")))
        assertTrue(activity.progress_bar.progress in 590..596)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(596))
        // 5 + 596 s passes the ten-minute mark, so one refresh must add two requests and a 300 ms
        // vibration.
        waitFor { server.requestCount == requests + 2 }
        assertEquals(300, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // The countdown restarts, so it reads 10:00 or a little below.
        assertTrue(activity.input_progress_time.text.startsWith("09:") || activity.input_progress_time.text == "10:00")
    }

    @Test
    fun calculatorBuildsAndEvaluatesTheExpression() {
        val activity = startMain()
        activity.input_view.performClick()
        assertTrue(activity.calculator_view.visible)
        assertEquals(View.GONE, activity.currencies_layout.visibility)
        activity.clear_button.performClick()
        // '<' removes the trailing 1, leaving an expression that ends in an operator, which shows
        // N/A.
        activity.type("12+3*4.5/2-1<")
        assertEquals("12+3*4.5/2-", activity.input_view.text.toString())
        assertEquals("N/A USD", activity.result_view.text.toString())
        activity.type("1")
        // Multiplication and division come first: 12 + 3*4.5/2 - 1 = 12 + 6.75 - 1 = 17.75.
        assertEquals("17.75 EUR =", activity.result_from_view.text.toString())
        activity.type("=")
        assertEquals("17.75", activity.input_view.text.toString())
        assertFalse(activity.calculator_view.visible)
        assertEquals(17.75, activity.adapter.convertingAmount.value!!, 0.0)
        activity.input_view.performClick()
        // Back closes the open keypad instead of finishing the activity.
        activity.onBackPressed()
        assertFalse(activity.calculator_view.visible)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun conversionTextsFollowTheAmount() {
        val activity = startMain()
        activity.enter("10")
        assertEquals("10.00 EUR =", activity.result_from_view.text.toString())
        // 10 EUR at 2 USD each gives 20.00 USD, and the reverse rate is 1/2 = 0.50.
        assertEquals("20.00 USD", activity.result_view.text.toString())
        assertEquals("1 EUR = 2.00 USD", activity.from_rate_view.text.toString())
        assertEquals("1 USD = 0.50 EUR", activity.to_rate_view.text.toString())
        // GBP at 0.5 gives 5.00, and 1 GBP = 1/0.5 = 2.00 EUR.
        assertEquals("5.00 GBP", activity.row(2).text(R.id.currency_value))
        assertEquals("1 GBP = 2.00 EUR", activity.row(2).text(R.id.currency_rate))
        // JPY at 100 gives 1 000.00, with a space grouping the thousands.
        assertEquals("1 000.00 JPY", activity.row(3).text(R.id.currency_value))
    }

    private fun MainActivity.pick(index: Int) {
        waitFor { supportFragmentManager.fragments.any { it is SelectCurrencyDialog } }
        val dialog = supportFragmentManager.fragments.filterIsInstance<SelectCurrencyDialog>().single()
        val list = dialog.dialog!!.findViewById<RecyclerView>(R.id.recycler_view)!!
        // The dialog's list is measured and laid out by hand so that its rows exist and can be
        // clicked.
        list.measure(0, 0)
        list.layout(0, 0, 500, 2000)
        list.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    @Test
    fun fromAndToComeFromTheDialog() {
        val controller = startMainController("EUR,USD,GBP,JPY")
        val activity = controller.get()
        activity.enter("10")
        activity.from_currency.performClick()
        activity.pick(1)
        // The picked GBP moves to the front as the from currency, and 10 EUR becomes 10 × 0.5 = 5
        // GBP.
        waitFor { stored("selectedCurrencies") == "GBP,EUR,USD,JPY" }
        assertEquals(5.0, activity.adapter.convertingAmount.value!!, 1e-9)
        activity.to_currency.performClick()
        activity.pick(2)
        // JPY becomes the to currency in second place.
        waitFor { stored("selectedCurrencies") == "GBP,JPY,EUR,USD" }
        // 5 GBP is 10 EUR, which is 1 000 JPY.
        waitFor { activity.result_view.text.toString() == "1 000.00 JPY" }
        activity.from_currency.performClick()
        waitFor { activity.supportFragmentManager.fragments.any { it is SelectCurrencyDialog } }
        // A dialog that is open during recreation must not come back.
        val recreated = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recreated.supportFragmentManager.fragments.none { it is SelectCurrencyDialog })
    }

    @Test
    fun swapExchangesFromAndTo() {
        // With a single currency there is nothing to swap with, so the stored selection stays as
        // it was.
        startMain("EUR").swap_button.performClick()
        assertEquals("EUR", stored("selectedCurrencies"))
        val activity = startMain()
        activity.swap_button.performClick()
        // Swap exchanges the first two entries.
        waitFor { stored("selectedCurrencies") == "USD,EUR,GBP,JPY" }
        waitFor { activity.from_rate_view.text.toString() == "1 USD = 0.50 EUR" }
    }

    @Test
    fun tappingARowMakesItTheBase() {
        val activity = startMain()
        activity.enter("10")
        activity.row(3).performClick()
        // Row 3 is JPY: it moves to the front and EUR takes its old place.
        waitFor { stored("selectedCurrencies") == "JPY,USD,GBP,EUR" }
        // 10 EUR × 100 = 1000 JPY becomes the amount.
        assertEquals(1000.0, activity.adapter.convertingAmount.value!!, 1e-9)
        assertEquals("1000.00", activity.input_view.text.toString())
    }

    @Test
    fun rowsReorderByDragAndSwipeAwayWithUndo() {
        val activity = startMain()
        val rv = activity.recycler_view
        val callback = touchCallback(rv)
        // Position 0 is the fixed from row; positions 2 and 3 are GBP and JPY.
        val (from, gbp, jpy) = listOf(0, 2, 3).map { rv.findViewHolderForAdapterPosition(it)!! }
        assertEquals(0, callback.getMovementFlags(rv, from))
        assertFalse(callback.canDropOver(rv, gbp, from))
        callback.onMove(rv, gbp, jpy)
        callback.clearView(rv, gbp)
        // GBP and JPY have traded places.
        waitFor { stored("selectedCurrencies") == "EUR,USD,JPY,GBP" }
        // Row 2 now holds JPY, and swiping it removes it.
        callback.onSwiped(rv.getChildViewHolder(activity.row(2)), ItemTouchHelper.START)
        waitFor { stored("selectedCurrencies") == "EUR,USD,GBP" }
        waitFor { activity.findViewById<View>(R.id.snackbar_action) != null }
        activity.findViewById<View>(R.id.snackbar_action)!!.performClick()
        // Undo puts JPY back at position 2, and the selection is saved again.
        waitFor { stored("selectedCurrencies") == "EUR,USD,JPY,GBP" }
    }

    @Test
    fun copyPutsTheResultOnTheClipboard() {
        val activity = startMain()
        activity.enter("3")
        activity.copy_button.performClick()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // 3 EUR at 2 USD each gives 6.00 USD, copied in "from = to" form.
        assertEquals("3.00 EUR = 6.00 USD", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lastAmountIsRestoredOnTheNextStart() {
        val controller = startMainController("EUR,USD")
        controller.get().enter("42")
        // Pausing is expected to store the amount as the convertingAmount double preference.
        controller.pause()
        waitFor { runBlocking { inject<PreferencesDao>().getDoublePreference("convertingAmount") } == 42.0 }
        val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
        controller.stop().destroy()
        // Destroying the activity must leave the view model's currencies LiveData with no
        // observers.
        assertFalse(viewModel.currencies.hasObservers())
        val activity = startMain("EUR,USD")
        // The restored 42 shows with two decimals, and 42 × 2 = 84 USD.
        waitFor { activity.input_view.text.toString() == "42.00" }
        assertEquals("84.00 USD", activity.result_view.text.toString())
    }

    @Test
    fun premiumBarOffersTheUpgrade() {
        val activity = startMain()
        assertEquals(View.VISIBLE, activity.premium_bar.visibility)
        assertEquals("Go premium", activity.premium_bar.text.toString())
    }

    @Test
    fun aCodeWithoutItsOwnFlagGetsTheGenericOne() {
        // Codes with no flag drawable of their own, here XYZ and TRY, must get the generic
        // ic_flag.
        assertEquals(R.drawable.ic_flag, shadowOf(Utils.getFlag(app, "XYZ")).createdFromResId)
        assertEquals(R.drawable.ic_flag, shadowOf(Utils.getFlag(app, "TRY")).createdFromResId)
    }
}
