/*
 * Runs the main conversion screen. It shows a "from" and a "to" currency above a list of the other
 * selected currencies, reads an amount through a calculator view and prints the converted result.
 * Each emission of the view model's selectedCurrencies refreshes the header rows, is diffed into
 * the adapter and recomputes the result through updateResult. Adapter positions 0 and 1 act as
 * "from" and "to": the dialogs, the swap button and dragging reorder them, and saveCurrencies
 * stores the order. A CountDownTimer refreshes rates on a ten-minute cycle, and the app bar offset
 * fades the toolbar colours.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.pelmelio.simplecurrencyconverter.ui.main

import android.animation.ArgbEvaluator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.text.Editable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.RelativeSizeSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ItemTouchHelper

import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.ui.base.ScopedAppCompatActivity
import com.pelmelio.simplecurrencyconverter.ui.editCurrency.EditCurrenciesActivity
import com.pelmelio.simplecurrencyconverter.ui.main.selectCurrencyDialog.SelectCurrencyDialog
import com.pelmelio.simplecurrencyconverter.ui.views.BottomNavigationDrawerFragment
import com.pelmelio.simplecurrencyconverter.utils.Settings
import com.pelmelio.simplecurrencyconverter.utils.SimpleItemTouchHelperCallback
import com.pelmelio.simplecurrencyconverter.utils.Utils
import com.pelmelio.simplecurrencyconverter.utils.VibrateUtils
import com.google.android.material.appbar.AppBarLayout

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Collections

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.launch

import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.instance

/**
 * Acts as the click listener for the fab and the edit button. It is KodeinAware so that the view
 * model factory can be resolved from the closest Kodein container.
 */
class MainActivity : ScopedAppCompatActivity(true, true), View.OnClickListener, KodeinAware {

    override val kodein by closestKodein()
    override val di get() = kodein
    /**
     * Assigned in setupUI, so any access before onCreate reaches setupUI throws.
     */
    lateinit var adapter: CurrenciesAdapter
    private var countDownTimer: CountDownTimer? = null
    /**
     * Null until onCreateOptionsMenu has inflated the menu.
     */
    var menu: Menu? = null
    /**
     * Created lazily on first access. The factory is pulled from Kodein inside this lambda, so
     * injection happens only when setupUI first touches viewModel.
     */
    private val viewModel: MainViewModel by viewModels {
        val factory: MainViewModelFactory by instance()
        factory
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // Together with showSoftInputOnFocus = false below, this keeps the system keyboard away,
        // so input_view is edited only through calculator_view.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        setSupportActionBar(toolbar)

        fab.setOnClickListener(this)
        edit_button.setOnClickListener(this)

        setupUI()

        input_view.requestFocus()
        input_view.showSoftInputOnFocus = false
        input_view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Every edit re-evaluates the whole expression. Any exception from calculate is shown
            // as N/A by passing null to updateResult.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                try {
                    updateResult(calculator_view.calculate())
                } catch (e: Exception) {
                    updateResult(null)
                }
            }

            // Removes underline spans and composing text from the edited text, so the expression
            // is always shown as plain characters.
            override fun afterTextChanged(s: Editable?) {
                s?.let { editable ->
                    editable.getSpans(0, editable.length, UnderlineSpan::class.java).forEach {
                        editable.removeSpan(it)
                    }
                }
                input_view.clearComposingText()
            }

        })
        // Runs on every creation of the activity, not just the first.
        clearTcfData(this)
    }

    // Removes any stored IAB TCF consent entries from the default preferences
    fun clearTcfData(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Matches the prefix case-insensitively and collects the keys into a list before any of
        // them are removed.
        val tcfKeys = prefs.all.keys.toList().filter { it.startsWith("IABTCF", true) }
        // Skips opening an editor when no key matches.
        if (tcfKeys.isNotEmpty()) {
            val editor = prefs.edit()
            tcfKeys.forEach { editor.remove(it) }
            editor.apply()
        }
    }

    private fun setupUI() {
        val layoutManager = CurrenciesAdapter.CustomLayoutManager(this)

        // The first callback stores a new selection in a coroutine. The second replaces the
        // calculator text with the adapter's current amount, formatted and with spaces removed, so
        // the input matches the amount picked from a row.
        adapter = CurrenciesAdapter(this@MainActivity, layoutManager, { newCurrency ->
            launch {
                viewModel.saveSelectedCurrencies(newCurrency)
            }
        }, {
            input_view.clear()
            adapter.convertingAmount.value?.let {
                input_view.insert(Utils.formatter.format(it).replace(" ", ""))
            }
        })
        recycler_view.adapter = adapter
        recycler_view.setHasFixedSize(true)
        recycler_view.layoutManager = layoutManager
        // Runs on every layout pass, keeping the calculator's top margin equal to main_section's
        // measured height. New layout params ask for another layout pass, so they are set only
        // when the height has changed.
        main_section.viewTreeObserver.addOnGlobalLayoutListener {
            if ((calculator_view.layoutParams as ViewGroup.MarginLayoutParams).topMargin != main_section.measuredHeight)
                calculator_view.layoutParams =
                    (calculator_view.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = main_section.measuredHeight
                    }
        }
        from_currency.setOnClickListener {
            viewModel.selectedCurrencies.value?.let {
                // Offers every currency except the current "from" (index 0), so dialog position
                // pos is adapter index pos + 1. For example, picking the first entry moves the
                // current "to" into slot 0.
                SelectCurrencyDialog(it.drop(1), { pos ->
                    adapter.onItemMove(pos + 1, 0)
                    adapter.saveCurrencies()
                }).show(this.supportFragmentManager, null)
            }
        }
        to_currency.setOnClickListener {
            viewModel.selectedCurrencies.value?.let {
                // Removes index 1 (the current "to"). List index 0 stays adapter index 0, and
                // later indices shift by one. So pos 0 moves the "from" currency into slot 1, and
                // pos 1 moves adapter item 2.
                val list = it.filterIndexed { index, _ -> index != 1 }
                SelectCurrencyDialog(list, { pos ->
                    adapter.onItemMove(if (pos == 0) 0 else pos + 1, 1)
                    adapter.saveCurrencies()
                }).show(this.supportFragmentManager, null)
            }
        }
        // The calculator shares the adapter's convertingAmount and writes into input_view, so an
        // amount typed here is the one that every row converts.
        calculator_view.apply {
            decimalPlaces = Settings.instance.decimalPlaces
            convertingAmount = adapter.convertingAmount
            calculatorEditText = input_view
            // Showing the calculator hides the fab and the list. Hiding it brings them back,
            // recomputes the result and rebinds every row so that all of them show the new amount.
            onVisibleListener = {
                if (it) {
                    fab.hide()
                    currencies_layout.visibility = View.GONE
                    clear_button.visibility = View.VISIBLE
                } else {
                    fab.show()
                    main_section.requestFocus()
                    currencies_layout.visibility = View.VISIBLE
                    clear_button.visibility = View.GONE
                    recycler_view.scrollTo(0, 0)
                    try {
                        updateResult(calculator_view.calculate())
                    } catch (e: Exception) {
                        updateResult(null)
                    }
                    adapter.notifyDataSetChanged()
                }
            }
        }

        // Drag and swipe handling comes from SimpleItemTouchHelperCallback, which is given the
        // adapter and this activity.
        val callback = object : SimpleItemTouchHelperCallback<Currency>(adapter, this) {}
        ItemTouchHelper(callback).apply {
            attachToRecyclerView(recycler_view)
        }

        // An empty selection shows the error overlay if the currency catalogue is also empty.
        // Otherwise it opens EditCurrenciesActivity, but only while the activity is resumed, so a
        // background emission cannot launch it.
        viewModel.selectedCurrencies.observe(this) {
            shimmer_view.visibility = View.GONE
            if (it.isNotEmpty()) {
                overlay.visibility = View.GONE
                toolbar_content.visibility = View.VISIBLE
            } else if (viewModel.currencies.value?.isEmpty() == true) {
                overlay.visibility = View.VISIBLE
            } else if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                startActivity(Intent(this, EditCurrenciesActivity::class.java))
            if (!calculator_view.visible)
                fab.show()

            // The header and rate labels are filled only when both a "from" and a "to" currency
            // exist.
            it.getOrNull(0)?.let { fromCurrency ->
                it.getOrNull(1)?.let { toCurrency ->
                    from_currency.findViewById<TextView>(R.id.currency_name)
                        .post { from_currency.findViewById<TextView>(R.id.currency_name).text = fromCurrency.name }
                    from_currency.findViewById<CircleImageView>(R.id.image_flag_currency)
                        .setImageDrawable(Utils.getFlag(this, fromCurrency.name))
                    // Values are relative rates, so "to per from" is to.value / from.value. For
                    // example, with A = 1.0 and B = 0.9 this reads "1 A = 0.9 B", and the reverse
                    // line below reads about 1.11.
                    from_rate_view.text =
                        "1 ${fromCurrency.name} = ${Utils.formatter.format(toCurrency.value / fromCurrency.value)} ${toCurrency.name}"
                    to_currency.findViewById<TextView>(R.id.currency_name).post { to_currency.findViewById<TextView>(R.id.currency_name).text = toCurrency.name }
                    to_currency.findViewById<CircleImageView>(R.id.image_flag_currency)
                        .setImageDrawable(Utils.getFlag(this, toCurrency.name))
                    to_rate_view.text =
                        "1 ${toCurrency.name} = ${Utils.formatter.format(fromCurrency.value / toCurrency.value)} ${fromCurrency.name}"
                }
            }

            // The old side is adapter.items before the assignment below. Rows are matched by name,
            // and areContentsTheSame is always false, so every kept row is rebound and picks up
            // new rates.
            val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return adapter.items.size
                }

                override fun getNewListSize(): Int {
                    return it.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return adapter.items[oldItemPosition].name == it[newItemPosition].name
                }

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return false
                }
            })
            diffResult.dispatchUpdatesTo(adapter)
            // Stores a new ArrayList, so later swaps and moves on adapter.items change this copy
            // and not the list emitted by the view model.
            adapter.items = ArrayList(it)
            try {
                updateResult(calculator_view.calculate())
            } catch (e: Exception) {
                updateResult(null)
            }
        }

        premium_bar.initialize(this)

        viewModel.lastUpdate.observe(this) {
            updated_date_time.text = "${getString(R.string.updated)} $it"
        }
        // Ten minutes, given in seconds, which is the unit startTimer expects.
        startTimer(10 * 60)

        // Restores the amount saved in onPause, rebinds the rows and invokes the adapter's
        // onItemSelected.
        launch {
            viewModel.getLastValue()?.let {
                adapter.convertingAmount.value = it
                adapter.notifyDataSetChanged()
                adapter.onItemSelected.invoke()
            }
        }

        // Shows the shimmer while refreshing. Errors are swallowed, and the overlay returns only
        // if the adapter still has no items afterwards.
        retry_button.setOnClickListener {
            shimmer_view.visibility = View.VISIBLE
            overlay.visibility = View.GONE
            launch {
                try {
                    viewModel.updateData()
                } catch (e: Exception) {
                } finally {
                    if (adapter.items.isEmpty()) {
                        shimmer_view.visibility = View.GONE
                        overlay.visibility = View.VISIBLE
                    }
                }
            }
        }

        input_view.setOnClickListener {
            calculator_view.visible = true
        }

        swap_button.setOnClickListener {
            // Exchanges the "from" and "to" currencies, once both are selected. saveCurrencies
            // persists the new order.
            if (adapter.items.size < 2) return@setOnClickListener
            Collections.swap(adapter.items, 1, 0)
            adapter.saveCurrencies()
        }

        clear_button.setOnClickListener {
            input_view.clear()
        }

        copy_button.setOnClickListener {
            // Joins both result labels, so the copied text reads like "10 A = 9 B".
            val resultText: String =
                "${result_from_view.text} ${result_view.text}"
            val clipboard: ClipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip: ClipData = ClipData.newPlainText(resultText, resultText)
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
        }

        // The offset is 0 when the bar is fully expanded and grows more negative as it collapses.
        // Alpha is |offset| capped at 255: an offset of -100 gives a toolbar at alpha 100, with
        // text about 39% of the way from color_text to white.
        app_bar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val typedValue = TypedValue()
            theme.resolveAttribute(
                R.attr.colorPrimary,
                typedValue,
                true
            )
            val color = typedValue.data
            // Keeps the RGB channels of colorPrimary by shifting and masking, and replaces only
            // the alpha.
            val newColor = Color.argb(
                abs(verticalOffset).coerceAtMost(255),
                color shr 16 and 0xff,
                color shr 8 and 0xff,
                color shr 0 and 0xff
            )
            toolbar.setBackgroundColor(newColor)

            val textTypedValue = TypedValue()
            theme.resolveAttribute(
                R.attr.color_text,
                textTypedValue,
                true
            )
            val textColor = textTypedValue.data

            val textNewColor: Int = ArgbEvaluator().evaluate(
                abs(verticalOffset).coerceAtMost(255) / 255f,
                textColor,
                Color.WHITE
            ) as Int
            val textColorList = ColorStateList.valueOf(textNewColor)
            progress_bar.progressTintList = textColorList
            input_progress_time.setTextColor(textNewColor)
            updated_date_time.setTextColor(textNewColor)
            label_edit.setTextColor(textNewColor)
            edit_button.imageTintList = textColorList
            image_edit.imageTintList = textColorList

            // Uses the extension property below, which may return null if no matching view is
            // found.
            val navigationIcon = toolbar.navigationIconView as AppCompatImageButton?
            navigationIcon?.imageTintList = textColorList
        })
    }

    /**
     * timerDuration is in seconds, and progress_bar counts the remaining seconds. A stored update
     * time older than timerDuration, or a missing one (treated as 0), triggers an immediate
     * refresh before the countdown starts.
     */
    private fun startTimer(timerDuration: Int) {
        progress_bar.max = timerDuration
        launch {
            val lastUpdateTime = viewModel.getLastUpdateTime() ?: 0
            if (lastUpdateTime + timerDuration < System.currentTimeMillis() / 1000) {
                try {
                    viewModel.updateData()
                } catch (e: Exception) {
                } finally {
                    if (adapter.items.isEmpty()) {
                        shimmer_view.visibility = View.GONE
                        overlay.visibility = View.VISIBLE
                    }
                }
            }
            // Cancels any previous countdown, so a second call never leaves two timers running.
            countDownTimer?.cancel()
            // Ticks every 500 ms. onFinish refreshes, vibrates and restarts the timer, so the
            // cycle repeats every timerDuration seconds. The refresh runs in the activity's scope:
            // this coroutine has ended by then.
            countDownTimer = object : CountDownTimer((timerDuration * 1000).toLong(), 500) {
                override fun onFinish() {
                    this@MainActivity.launch {
                        try {
                            viewModel.updateData()
                        } catch (e: Exception) {
                        } finally {
                            if (adapter.items.isEmpty()) {
                                shimmer_view.visibility = View.GONE
                                overlay.visibility = View.VISIBLE
                            }
                        }
                    }
                    VibrateUtils.playVibration(this@MainActivity)
                    start()
                }

                override fun onTick(leftTimeInMilliseconds: Long) {
                    // For example, 125000 ms left gives 125 s, which is shown as "02:05".
                    val leftTimeInSeconds = leftTimeInMilliseconds / 1000

                    progress_bar.progress = leftTimeInSeconds.toInt()
                    input_progress_time.text =
                        String.format(
                            "%02d:%02d",
                            leftTimeInSeconds / 60,
                            leftTimeInSeconds % 60
                        )
                }

            }.start()
        }
    }

    /**
     * Ends any open calculation and hides the calculator, then saves the amount so that setupUI
     * can restore it on the next launch. The !! throws if the amount is null.
     */
    override fun onPause() {
        calculator_view.calculateAndEnd()
        calculator_view.visible = false
        launch {
            viewModel.saveLastValue(adapter.convertingAmount.value!!)
        }
        super.onPause()
    }

    /**
     * Cancels the timer so that onFinish cannot restart it after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    /**
     * Back first closes the calculator, then scrolls the list to the top, and only then leaves.
     * Rows 0 and 1 are the empty from and to rows, so the list is at its top while row 2 or one
     * above it shows whole.
     */
    override fun onBackPressed() {
        if (calculator_view.visible) {
            calculator_view.visible = false
        } else if ((recycler_view.layoutManager as CurrenciesAdapter.CustomLayoutManager).findFirstCompletelyVisibleItemPosition() > 2) {
            recycler_view.scrollToPosition(0)
        } else
            super.onBackPressed()
    }

    /**
     * Both buttons open the same currency editor.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.edit_button -> startActivity(Intent(this, EditCurrenciesActivity::class.java))
            R.id.fab -> startActivity(Intent(this, EditCurrenciesActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        this.menu = menu
        return true
    }

    /**
     * Home opens the bottom navigation drawer. Every other item is reported as handled without any
     * action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                val bottomNavDrawerFragment = BottomNavigationDrawerFragment()
                bottomNavDrawerFragment.show(supportFragmentManager, "")
            }
            else -> return true
        }
        return true
    }

    /**
     * Finds the toolbar's navigation button by its content description. When none is set, it
     * assigns a placeholder, searches with findViewsWithText and then clears it again, so the
     * toolbar ends unchanged.
     */
    val Toolbar.navigationIconView: View?
        get() {
            val hasContentDescription = !TextUtils.isEmpty(navigationContentDescription)

            val contentDescription =
                if (hasContentDescription)
                    navigationContentDescription
                else
                    "navigationIcon"

            // Assign a temporary description to navigation icon
            navigationContentDescription = contentDescription

            val navIcons = arrayListOf<View>()
            findViewsWithText(navIcons, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)

            // Restore nullability of navigation icon content description
            if (!hasContentDescription)
                navigationContentDescription = null

            return navIcons.firstOrNull()
        }

    /**
     * Converts by multiplying by the "to" value and dividing by the "from" value. For example, an
     * amount of 10 with from = 2 and to = 3 gives 15. A missing currency falls back to a value of
     * 1 and an empty name.
     */
    fun updateResult(convertingAmount: Double?) {
        try {
            if (convertingAmount == null){
                // A null amount shows "- A =" and "N/A B", and hides the copy button.
                result_from_view.text = "- ${adapter.items.getOrNull(0)?.name ?: ""} ="
                val text = "N/A ${adapter.items.getOrNull(1)?.name ?: ""}"
                val spannableString = SpannableString(text)
                // Shrinks the text from the last space to the end, which is the currency name, to
                // half size.
                spannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    text.lastIndexOf(' '),
                    text.length,
                    0
                )
                result_view.text = spannableString
                copy_button.visibility = View.GONE
            } else {
                result_from_view.text =
                    "${Utils.formatter.format(convertingAmount)} ${
                        adapter.items.getOrNull(0)?.name ?: ""
                    } ="
                val text =
                    "${Utils.formatter.format((convertingAmount * (adapter.items.getOrNull(1)?.value
                        ?: 1f)) / (adapter.items.getOrNull(0)?.value ?: 1f))} ${
                        adapter.items.getOrNull(1)?.name
                    }"
                val spannableString = SpannableString(text)
                spannableString.setSpan(
                    RelativeSizeSpan(0.5f),
                    text.lastIndexOf(' '),
                    text.length,
                    0
                )
                result_view.text = spannableString
                copy_button.visibility = View.VISIBLE
            }
        } catch (e: KotlinNullPointerException) {
        }
    }
}
