/*
 * Collects helpers for currency display and JSON parsing. getFlag turns a currency code into a
 * drawable name, looks it up through getDrawable, and falls back to a generic flag. formatter
 * builds a number format from the current Settings decimal places. The nested Gson adapters turn a
 * number into a Timestamp, and turn the rates and symbols JSON objects into lists of Currency
 * entries.
 */
package com.pelmelio.simplecurrencyconverter.utils

import android.content.Context
import android.graphics.drawable.Drawable
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.data.response.CurrencyResponse
import com.pelmelio.simplecurrencyconverter.data.response.SymbolsResponse
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.lang.reflect.Type
import java.sql.Timestamp
import java.text.DecimalFormat

object Utils {

    /**
     * getIdentifier returns 0 when no drawable has that name. That case is mapped to null so
     * getFlag can substitute its default flag.
     */
    private fun getDrawable(context: Context, name: String): Drawable? {
        val resourceId = context.resources.getIdentifier(name, "drawable", context.packageName)
        return if (resourceId == 0) {
            null
        } else {
            context.resources.getDrawable(resourceId)
        }
    }

    fun getFlag(context: Context, currencyName: String): Drawable {
        // TRY would lowercase to try, a Java keyword that cannot be a resource name, so its flag
        // is looked up as try1. Every other code is used as is, so USD maps to usd.
        val actualCurrencyName = if (currencyName == "TRY") "TRY1" else currencyName
        return getDrawable(context, actualCurrencyName.lowercase()) ?: context.resources.getDrawable(R.drawable.ic_flag)
    }

    /**
     * The pattern is built from decimalPlaces at call time: 2 gives "#0.00", 0 gives "#0" with no
     * point. Separators are fixed, not taken from the locale, so 1234567.891 with 2 places prints
     * "1 234 567.89". Read it again after the setting changes.
     */
    val formatter: DecimalFormat get() {
        val mask = StringBuilder("#0")
        // A value of 0 or below adds neither a point nor zeros, so the pattern stays "#0".
        // DecimalFormat rounds half-even by default, so 0.125 with 2 places prints "0.12".
        if (Settings.instance.decimalPlaces> 0)
            mask.append(".")
        for (i in 0 until Settings.instance.decimalPlaces)
            mask.append("0")
        val format = DecimalFormat(mask.toString())
        val formatSymbols = format.decimalFormatSymbols
        formatSymbols.groupingSeparator = ' '
        formatSymbols.decimalSeparator = '.'
        format.decimalFormatSymbols = formatSymbols
        format.groupingSize = 3
        format.isGroupingUsed = true
        return format
    }

    class TimestampTypeAdapter : TypeAdapter<Timestamp>() {
        override fun write(writer: JsonWriter, value: Timestamp){
            writer.value(value.time)
        }

        override fun read(reader: JsonReader): Timestamp {
            // The number read is treated as seconds, so 5 becomes a Timestamp 5000 milliseconds
            // after the epoch.
            return Timestamp(reader.nextLong() * 1000)
        }
    }

    class RatesDeserializer : JsonDeserializer<CurrencyResponse.Rates> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): CurrencyResponse.Rates {
            val rates = CurrencyResponse.Rates()
            // Each key of the object becomes one Currency with its value as the rate, so
            // {"EUR":0.9} yields Currency("EUR", 0.9f). A value that is not a number makes asFloat
            // throw, and the whole parse fails.
            for ((key, valElement) in json.asJsonObject.entrySet()) {
                rates.rates.add(Currency(key, valElement.asFloat))
            }
            return rates
        }
    }

    class SymbolsDeserializer : JsonDeserializer<SymbolsResponse.Symbols> {
        override fun deserialize(
            json: JsonElement,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): SymbolsResponse.Symbols {
            val symbols = SymbolsResponse.Symbols()
            // This follows the same walk as RatesDeserializer, but each value is read as a string
            // instead of a rate.
            for ((key, valElement) in json.asJsonObject.entrySet())
                symbols.symbols.add(Currency(key, valElement.asString))
            return symbols
        }
    }
}
