package com.pelmelio.simplecurrencyconverter

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.data.CurrenciesDatabase
import com.pelmelio.simplecurrencyconverter.data.PreferencesDao
import com.pelmelio.simplecurrencyconverter.data.model.StringPreference
import com.pelmelio.simplecurrencyconverter.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.kodein.di.direct
import org.kodein.di.instance
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the app as the manifest starts it, with the rates service played by a MockWebServer on
 * the port of the rates_base_url setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    var down = false
    var rates = mapOf("EUR" to 1.0, "USD" to 2.0, "GBP" to 0.5, "JPY" to 100.0, "AUD" to 1.5)
    val names = mapOf("EUR" to "Euro", "USD" to "US Dollar", "GBP" to "Pound Sterling", "JPY" to "Yen", "AUD" to "Australian Dollar")

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = if (down) MockResponse().setResponseCode(503) else when (request.path) {
                "/latest" -> MockResponse().setBody("""{"success":true,"timestamp":${System.currentTimeMillis() / 1000},"base":"EUR","rates":{${
                    rates.entries.joinToString(",") { "\"${it.key}\":${it.value}" }}}}""")
                "/symbols" -> MockResponse().setBody("""{"success":true,"symbols":{${
                    names.entries.joinToString(",") { "\"${it.key}\":\"${it.value}\"" }}}}""")
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(8089)
    }

    @After
    fun stopServer() = server.shutdown()

    val app get() = RuntimeEnvironment.getApplication() as CurrencyConverterApplication

    inline fun <reified T : Any> inject(): T = app.di.direct.instance()

    /** Runs the main looper until the condition holds (10 s at most). */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** What the app has stored under a string preference. */
    fun stored(key: String): String? = inject<CurrenciesDatabase>().openHelper.readableDatabase
        .query("SELECT value FROM string_preferences WHERE `key` = ?", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) else null }

    fun select(currencies: String) = runBlocking {
        inject<PreferencesDao>().upsert(StringPreference("selectedCurrencies", currencies))
    }

    /** Starts the main screen with the given selection and waits for its rows. */
    fun startMain(selection: String = "EUR,USD,GBP,JPY") = startMainController(selection).get()

    fun startMainController(selection: String): ActivityController<MainActivity> {
        select(selection)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        waitFor { activity.adapter.items.size == selection.split(",").size && activity.adapter.items.all { it.fullName != "" } }
        return controller
    }

    /** The list's row at the position, once it is laid out. */
    fun RecyclerView.row(position: Int): View {
        waitFor { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The callback of the ItemTouchHelper that the app attached to the list. */
    fun touchCallback(list: RecyclerView) = ItemTouchHelper::class.java.getDeclaredField("mCallback")
        .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback

    /** Opens the activity that the given one has started last. */
    fun <T : Activity> opened(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }
}
