/*
 * Edits the field's text at the cursor: insert adds at the selection start, backspace removes the
 * single character before it, and clear empties the whole field.
 */
package com.pelmelio.currencyconverter.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The expression field that CalculatorView types into, at the cursor.
 */
class CalculatorEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {

    fun insert(text: String) {
        // With no cursor, selectionStart is -1, so the text goes in at the start.
        editableText.insert(selectionStart.coerceAtLeast(0), text)
    }

    fun backspace() {
        val cursor = selectionStart
        if (cursor > 0) editableText.delete(cursor - 1, cursor)
    }

    fun clear() {
        editableText.clear()
    }
}
