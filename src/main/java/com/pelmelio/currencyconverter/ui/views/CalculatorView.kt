/*
 * Provides an in-app keypad that builds an arithmetic expression in a CalculatorEditText and
 * evaluates it with exp4j. Each key press goes through onClick, which inserts a digit, operator or
 * dot, deletes one character, or, on the done key, runs calculateAndEnd. That method publishes the
 * evaluated number to the shared convertingAmount LiveData, replaces the typed expression with the
 * formatted result and hides the keypad. The owner must assign calculatorEditText and
 * convertingAmount before the first key press, since both are lateinit.
 */
package com.pelmelio.currencyconverter.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.MutableLiveData

import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.utils.Utils
import com.google.android.material.button.MaterialButton

import net.objecthunter.exp4j.ExpressionBuilder

class CalculatorView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs), View.OnClickListener {

    var decimalPlaces = 2

    init {
        val inflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.view_calculator, this, true)

        // Starts hidden by setting visibility directly, so onVisibleListener is not called here;
        // later changes go through the visible property so the listener hears about them.
        visibility = View.GONE

        // Every key shares this single listener, and onClick tells them apart by view id.
        listOf<MaterialButton>(
            findViewById(R.id.button_0),
            findViewById(R.id.button_1),
            findViewById(R.id.button_2),
            findViewById(R.id.button_3),
            findViewById(R.id.button_4),
            findViewById(R.id.button_5),
            findViewById(R.id.button_6),
            findViewById(R.id.button_7),
            findViewById(R.id.button_8),
            findViewById(R.id.button_9),
            findViewById(R.id.button_done),
            findViewById(R.id.button_comma),
            findViewById(R.id.button_divide),
            findViewById(R.id.button_delete),
            findViewById(R.id.button_addition),
            findViewById(R.id.button_subtraction),
            findViewById(R.id.button_multiplication)
        ).forEach { it.setOnClickListener(this) }
    }

    lateinit var calculatorEditText: CalculatorEditText
    var onVisibleListener: ((Boolean) -> Unit)? = null
    /**
     * Setting this switches between VISIBLE and GONE and then reports the new state to
     * onVisibleListener, if one is set; the getter counts INVISIBLE as not visible.
     */
    var visible: Boolean
        get() = visibility == View.VISIBLE
        set(visible) {
            visibility = if (visible) View.VISIBLE else View.GONE
            onVisibleListener?.invoke(visible)
        }
    lateinit var convertingAmount: MutableLiveData<Double>

    /**
     * Any exception from parsing or evaluation, such as an empty or unfinished expression like
     * "5+", is caught before convertingAmount or the text is touched, so neither changes; the
     * keypad is hidden in every case.
     */
    fun calculateAndEnd() {
        try {
            val result = calculate()
            convertingAmount.value = result
            calculatorEditText.clear()
            // Formatted result without grouping spaces, so it stays a valid expression
            calculatorEditText.insert(
                Utils.formatter.format(result).replace(" ", "")
            )
        } catch (e: Exception) {
            // An invalid expression leaves the input unchanged
        }
        visible = false
    }

    /**
     * Commas become dots before parsing, so "12,5*2" turns into "12.5*2" and evaluates to 25.0;
     * text that is not a valid expression makes this throw.
     */
    fun calculate(): Double {
        return ExpressionBuilder(calculatorEditText.text.toString().replace(",", ".")).build()
            .evaluate()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.button_done -> {
                calculateAndEnd()
            }
            R.id.button_comma -> {
                // The comma key inserts a dot, the same separator that calculate turns commas
                // into.
                calculatorEditText.insert(".")
            }
            R.id.button_delete -> {
                calculatorEditText.backspace()
            }
            R.id.button_divide -> {
                calculatorEditText.insert("/")
            }
            R.id.button_multiplication -> {
                calculatorEditText.insert("*")
            }
            R.id.button_addition -> {
                calculatorEditText.insert("+")
            }
            R.id.button_subtraction -> {
                calculatorEditText.insert("-")
            }
            R.id.button_0 -> {
                calculatorEditText.insert("0")
            }
            R.id.button_1 -> {
                calculatorEditText.insert("1")
            }
            R.id.button_2 -> {
                calculatorEditText.insert("2")
            }
            R.id.button_3 -> {
                calculatorEditText.insert("3")
            }
            R.id.button_4 -> {
                calculatorEditText.insert("4")
            }
            R.id.button_5 -> {
                calculatorEditText.insert("5")
            }
            R.id.button_6 -> {
                calculatorEditText.insert("6")
            }
            R.id.button_7 -> {
                calculatorEditText.insert("7")
            }
            R.id.button_8 -> {
                calculatorEditText.insert("8")
            }
            R.id.button_9 -> {
                calculatorEditText.insert("9")
            }
        }
    }
}
