/*
 * Defines what a list adapter offers for swipe and drag. onItemDismiss returns the removed item so
 * onItemRestore can put it back at a position.
 */
package com.pelmelio.simplecurrencyconverter.utils

interface ItemTouchAdapterHelper<T> {
    fun onItemDismiss(position: Int): T
    fun onItemRestore(item: T, position: Int)
    fun saveCurrencies()
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun getItemCount(): Int
}
