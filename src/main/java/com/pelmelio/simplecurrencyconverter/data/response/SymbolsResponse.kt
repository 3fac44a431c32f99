/*
 * Response payload adding a nested holder whose currency list starts empty.
 */
package com.pelmelio.simplecurrencyconverter.data.response

import com.pelmelio.simplecurrencyconverter.data.model.Currency

class SymbolsResponse: Response() {
    var symbols: Symbols? = null

    class Symbols {
        var symbols: ArrayList<Currency> = ArrayList()
    }
}
