/*
 * Passes ItemTouchHelper drag and swipe events to an ItemTouchAdapterHelper while keeping the
 * first two positions fixed. Moves go to onItemMove step by step and are saved when the row is
 * released. A swipe removes the row through onItemDismiss and shows a Snackbar; its Undo puts the
 * same item back at its old position and saves again.
 */
package com.pelmelio.simplecurrencyconverter.utils

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar

/**
 * Drag moves rows, swipe removes one with an undo; a finished drag saves the order. Rows 0 and 1
 * stand for the from and to currencies: they neither move, swipe nor take a drop.
 */
open class SimpleItemTouchHelperCallback<T>(
    private val adapter: ItemTouchAdapterHelper<T>,
    private val activity: Activity
) : ItemTouchHelper.Callback() {

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder.adapterPosition < 2) 0
        else makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        target.adapterPosition >= 2

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is taken before the dismiss so that Undo can reinsert the item at the same
        // index.
        val position = viewHolder.adapterPosition
        val item = adapter.onItemDismiss(position)
        Snackbar.make(activity.findViewById<View>(android.R.id.content), "Removed", Snackbar.LENGTH_LONG)
            .setAction("Undo") {
                adapter.onItemRestore(item, position)
                adapter.saveCurrencies()
            }.show()
    }

    /**
     * ItemTouchHelper also calls clearView when a swiped row's interaction ends, so removals are
     * saved here as well as drags.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.saveCurrencies()
    }
}
