/*
 * Binds a list of Currency items into rows showing a flag, the currency name and the full name,
 * and reports a tapped row's index to onSelect. The adapter only reads the caller's list by
 * position, so the index passed to onSelect points into that same items list.
 */
package com.pelmelio.simplecurrencyconverter.ui.main.selectCurrencyDialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency
import com.pelmelio.simplecurrencyconverter.utils.Utils
import de.hdodenhof.circleimageview.CircleImageView

class SelectCurrencyAdapter(val context: Context, val items: List<Currency>, val onSelect: (Int)->Unit)
    : RecyclerView.Adapter<SelectCurrencyAdapter.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_select_currency, viewGroup, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        val currency = items[position]
        // Rows are recycled, so visibility is set both ways. Only the top row (position 0) hides
        // its divider.
        viewHolder.itemView.findViewById<View>(R.id.separator).visibility = if (position == 0) View.GONE else View.VISIBLE
        viewHolder.itemView.findViewById<CircleImageView>(R.id.currency_flag).setImageDrawable(Utils.getFlag(context, currency.name))
        viewHolder.itemView.findViewById<TextView>(R.id.currency_name).text = currency.name
        viewHolder.itemView.findViewById<TextView>(R.id.currency_full_name).text = currency.fullName

        // A listener is set on every bind. Rebinding a recycled row replaces the old listener, so
        // it never fires for the row's previous item.
        viewHolder.itemView.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, so it
            // follows rows that have moved. RecyclerView can report NO_POSITION (-1) while a
            // layout change is pending.
            onSelect(viewHolder.adapterPosition)
        }

    }

    override fun getItemCount() = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
