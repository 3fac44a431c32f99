/*
 * Shows an editable list of currencies in which the first selectedCount items are the selected
 * ones and the rest follow. Tapping an unselected row moves it to the end of the selected block
 * and grows the count. Tapping a row's delete icon moves it back among the unselected rows in name
 * order and shrinks the count, unless canDelete refuses. Each change is passed to the owner
 * through addCurrency or removeCurrency. Because onItemMove both reorders items and notifies the
 * RecyclerView, items and selectedCount have to be changed together.
 */
package com.pelmelio.simplecurrencyconverter.ui.editCurrency

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.utils.MoveItemTouchAdapterHelper
import com.pelmelio.simplecurrencyconverter.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Collections

class EditCurrenciesAdapter (
    private val activity: Activity,
    private val saveSelectedCurrencies: () -> Unit,
    private val removeCurrency: (currencyName: String) -> Unit,
    private val addCurrency: (currencyName: String) -> Unit,
    private val canDelete: () -> Boolean
) : RecyclerView.Adapter<EditCurrenciesAdapter.ViewHolder>(), MoveItemTouchAdapterHelper {

    /**
     * Assigned by the owner; the first selectedCount entries are the selected currencies.
     */
    var items: ArrayList<Currency> = ArrayList()

    override var selectedCount = 0

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){}

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(activity).inflate(R.layout.item_edit_currency, viewGroup, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val currency = items[position]
        // The separator appears only on the first unselected row, and the check and delete icons
        // appear only on selected rows.
        viewHolder.itemView.findViewById<View>(R.id.separator).visibility = if (selectedCount == position) View.VISIBLE else View.GONE
        viewHolder.itemView.findViewById<ImageView>(R.id.checkView).visibility = if (position < selectedCount) View.VISIBLE else View.GONE
        viewHolder.itemView.findViewById<ImageView>(R.id.deleteCurrency).visibility = if (position < selectedCount) View.VISIBLE else View.GONE
        viewHolder.itemView.findViewById<CircleImageView>(R.id.currency_flag).setImageDrawable(Utils.getFlag(activity, currency.name))
        viewHolder.itemView.findViewById<TextView>(R.id.currency_name).text = currency.name
        viewHolder.itemView.findViewById<TextView>(R.id.currency_full_name).text = currency.fullName

        viewHolder.itemView.findViewById<ImageView>(R.id.deleteCurrency).setOnClickListener {
            if (!canDelete()) {
                Toast.makeText(activity, "There must be at least 2 currencies selected", Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            // Target is the last selected index plus the unselected names sorting before this
            // one, as the row leaves the selected block, e.g. selectedCount 3, unselected AUD and
            // JPY, deleting EUR gives 3.
            onItemMove(viewHolder.adapterPosition,selectedCount - 1 + items.drop(selectedCount).count { it.name < currency.name })

            notifyItemChanged(viewHolder.adapterPosition)
            // Decrements first, then rebinds the new last selected row and the first unselected
            // row so the separator and icons move. For example, a count of 3 becomes 2 and rows 1
            // and 2 are rebound.
            notifyItemRangeChanged((--selectedCount)-1, 2)
            removeCurrency(currency.name)
        }

        viewHolder.itemView.setOnClickListener {
            // Taps on rows that are already selected do nothing.
            if (viewHolder.adapterPosition < selectedCount) return@setOnClickListener

            // Moving the row to index selectedCount puts it directly after the selected block,
            // because the rows in between shift down by one.
            onItemMove(viewHolder.adapterPosition,selectedCount)

            // Increments first, then rebinds the row before the added one and the added row
            // itself. For example, a count of 2 becomes 3 and rows 1 and 2 are rebound.
            notifyItemRangeChanged((++selectedCount)-2, 2)
            addCurrency(currency.name)
        }
    }

    /**
     * Type 1 marks the first unselected row, but onCreateViewHolder inflates the same layout for
     * both types.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == selectedCount) 1
        else 0
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Moves an item by adjacent swaps so the rows in between shift one place. For example, moving
     * from 1 to 3 swaps (1,2) and then (2,3). An index error is printed and the move notification
     * is skipped.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        try {
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(items, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(items, i, i - 1)
                }
            }

            notifyItemMoved(fromPosition, toPosition)
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Saving is done entirely by the callback the owner supplied.
     */
    override fun saveCurrencies() {
        saveSelectedCurrencies()
    }


}
