/*
 * Shows the currency list in a floating dialog and hands the chosen row index back through
 * onSelect. The list and callback come through the constructor, so only the instance the caller
 * built holds them.
 */
package com.pelmelio.simplecurrencyconverter.ui.main.selectCurrencyDialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelmelio.simplecurrencyconverter.R
import com.pelmelio.simplecurrencyconverter.data.model.Currency

class SelectCurrencyDialog (val items: List<Currency> = emptyList(), val onSelect: (Int)->Unit = {}) : DialogFragment(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated by the system (rotation, process restore) without its list and callback:
        // there is nothing to pick from, so it closes.
        if (savedInstanceState != null) dismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setContentView(R.layout.dialog_select_currency)
        // Wrap-content sizing keeps the window only as large as the list's layout needs.
        dialog.window!!.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // With a transparent window background, only the layout's own drawing shows around the
        // list.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val recyclerView = dialog.findViewById<RecyclerView>(R.id.recycler_view)
        // The index is forwarded before dismissing, so onSelect runs while the dialog is still
        // open. The index refers to the same items list.
        val adapter = SelectCurrencyAdapter(dialog.context, items){
            onSelect(it)
            dialog.dismiss()
        }
        adapter.notifyDataSetChanged()
        recyclerView.adapter = adapter
        // LinearLayoutManager defaults to a vertical list.
        recyclerView.layoutManager = LinearLayoutManager(dialog.context)

        return dialog
    }
}
