/*
 * Shows the chosen currencies in a RecyclerView, with the first item as the base currency that
 * every other row is converted against. Each row's value is convertingAmount × item.value /
 * base.value, so amount 10, base value 1.0 and item value 2.0 shows 20, with the rate "1 X = 0.5
 * base". Tapping a row or dragging it to the top first rescales convertingAmount into the new base
 * and only then reorders items. Every removal, selection and explicit save reports the new order
 * through onItemsChanged as comma-joined names. CustomLayoutManager lets the caller turn vertical
 * scrolling on and off.
 */
package com.pelmelio.simplecurrencyconverter.ui.main

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.utils.ItemTouchAdapterHelper
import com.pelmelio.simplecurrencyconverter.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView
import java.util.ArrayList
import java.util.Collections

class CurrenciesAdapter(
    private val activity: Activity,
    private val linearLayoutManager: CustomLayoutManager,
    private val onItemsChanged: (String) -> Unit,
    val onItemSelected: () -> Unit
) : RecyclerView.Adapter<CurrenciesAdapter.ViewHolder>(), ItemTouchAdapterHelper<Currency> {
    var items: ArrayList<Currency> = ArrayList()
    var convertingAmount = MutableLiveData<Double>().apply { value = 1.0 }

    override fun getItemViewType(position: Int): Int {
        // Positions 0 and 1 get type 1, which inflates the empty layout and binds no data; rows
        // from position 2 on get the full currency layout.
        return if (position < 2) 1 else 0
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val viewItemLayout = LayoutInflater.from(activity).inflate(
            if (viewType == 0) R.layout.item_currency else R.layout.empty, viewGroup, false
        )
        return ViewHolder(viewItemLayout)
    }

    override fun onBindViewHolder(vh: ViewHolder, position: Int) {
        val item = items[position]
        val baseItem = items[0]
        // Empty rows stop here, after both lookups, so items must not be empty whenever a row is
        // bound.
        if (vh.itemViewType == 1) return
        vh.itemView.findViewById<TextView>(R.id.currency_name).text = item.name
        vh.itemView.findViewById<TextView>(R.id.currency_value).text =
            (Utils.formatter.format((convertingAmount.value!! * item.value) / baseItem.value)
                    + " " + item.name)
        vh.itemView.findViewById<TextView>(R.id.currency_rate).text =
            ("1 " + item.name + " = "
                    + (Utils.formatter.format((baseItem.value / item.value))) + " " + baseItem.name)
        vh.itemView.findViewById<CircleImageView>(R.id.currency_flag).setImageDrawable(
            Utils.getFlag(activity, item.name)
        )

        vh.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not at bind time, so a row that has
            // moved since binding still selects its current index.
            this.selectItem(vh.adapterPosition)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Removes the row, tells the view, then reports the shortened order so it can be stored.
     */
    override fun onItemDismiss(position: Int): Currency {
        val deletedItem = items.removeAt(position)
        notifyItemRemoved(position)
        onItemsChanged(TextUtils.join(",", items.map { it.name }))

        return deletedItem
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        // convert the value of the selected item before moving it
        try {
            // The amount is rescaled while items[0] is still the old base. Amount 10, old base
            // value 1.0 and moved item value 2.0 give a new amount of 20, which is the same money
            // in the new base.
            if (toPosition == 0) {
                convertingAmount.value =
                    convertingAmount.value!! * items[fromPosition].value / items[0].value
                onItemSelected()
            }

            // Move the item from the from position to the to position
            if (fromPosition < toPosition) {
                // Swapping neighbours one at a time shifts the rows in between by one place
                // instead of just exchanging the two end rows.
                for (i in fromPosition until toPosition) {
                    Collections.swap(items, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(items, i, i - 1)
                }
            }

            notifyItemMoved(fromPosition, toPosition)

            if (toPosition == 0) {
                (1 until items.size).forEach { notifyItemChanged(it) }
                linearLayoutManager.scrollToPosition(0)
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike onItemMove, this swaps the tapped item with position 0, so the old base takes the
     * tapped item's place.
     */
    private fun selectItem(fromPosition: Int) {
        try {
            // convert the value
            convertingAmount.value =
                convertingAmount.value!! * items[fromPosition].value / items[0].value
            onItemSelected()

            val newItems = ArrayList(items)
            Collections.swap(newItems, fromPosition, 0) //place this item first
            // The diff compares the current items with newItems by name only. Because contents are
            // never equal, every matched row is rebound and picks up the rescaled amount.
            val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
                override fun getOldListSize(): Int {
                    return items.size
                }

                override fun getNewListSize(): Int {
                    return items.size
                }

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                    return items[oldItemPosition].name == newItems[newItemPosition].name
                }

                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    return false
                }
            })
            diff.dispatchUpdatesTo(this) //set in place
            // items is replaced only after the updates are dispatched, since the diff callback
            // reads the old list through this field.
            items = newItems//set the final order
            linearLayoutManager.scrollToPosition(0) //move scroll to 0

            onItemsChanged(TextUtils.join(",", items.map { it.name }))
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Puts back a dismissed item at its old index. Unlike dismissal, this does not report the
     * order; saveCurrencies does that.
     */
    override fun onItemRestore(item: Currency, position: Int) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    override fun saveCurrencies() {
        onItemsChanged(TextUtils.join(",", items.map { it.name }))
    }

    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class CustomLayoutManager(context: Context?) :
        LinearLayoutManager(context) {
        private var isScrollEnabled = true
        fun setScrollEnabled(flag: Boolean) {
            isScrollEnabled = flag
        }

        /**
         * Scrolling is allowed only when it is enabled here and the base LinearLayoutManager also
         * allows it.
         */
        override fun canScrollVertically(): Boolean {
            // Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
            return isScrollEnabled && super.canScrollVertically()
        }

        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            try {
                // An IndexOutOfBoundsException during layout is logged and dropped, so that layout
                // pass is skipped instead of crashing.
                super.onLayoutChildren(recycler, state)
            } catch (e: IndexOutOfBoundsException) {
                Log.e("TAG", "meet a IOOBE in RecyclerView")
            }
        }

        override fun isAutoMeasureEnabled(): Boolean {
            return false
        }
    }

}
