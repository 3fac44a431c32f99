/*
 * Defines a narrower adapter contract for drag reordering, saving, and a count of selected items.
 */
package com.pelmelio.simplecurrencyconverter.utils

interface MoveItemTouchAdapterHelper {
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun saveCurrencies()
    var selectedCount: Int
}
