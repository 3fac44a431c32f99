/*
 * Response payload holding a success flag, a timestamp, a base name and a list of currency rates.
 */
package com.pelmelio.simplecurrencyconverter.data.response

import com.pelmelio.simplecurrencyconverter.data.model.Currency

import java.sql.Timestamp

class CurrencyResponse: Response() {
    var timestamp: Timestamp? = null
    var base: String? = null
    var rates: Rates? = null

    class Rates {
        var rates: ArrayList<Currency> = ArrayList()
    }
}
