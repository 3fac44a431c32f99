/*
 * Limits ItemTouchHelper to vertical drags within the selected block at the top of the list, with
 * no swipe directions. Each step of a drag goes to the adapter's onItemMove, and releasing the row
 * saves.
 */
package com.pelmelio.simplecurrencyconverter.utils

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Selected rows (the first selectedCount) reorder by drag among themselves; a finished drag saves.
 */
class MoveItemTouchHelperCallback(private val adapter: MoveItemTouchAdapterHelper) : ItemTouchHelper.Callback() {

    /**
     * Rows at or after selectedCount get no flags, so they cannot be picked up at all.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        if (viewHolder.adapterPosition < adapter.selectedCount) makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        else 0

    override fun canDropOver(recyclerView: RecyclerView, current: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        target.adapterPosition < adapter.selectedCount

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

    /**
     * clearView runs once when the dragged row is released, so saving happens once per drag, not
     * once per step.
     */
    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        adapter.saveCurrencies()
    }
}
