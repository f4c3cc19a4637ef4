/*
 * Adds lambda-based text-change listeners and a scroll check to EditText; the after-only form
 * delegates to the three-callback form, which wraps the lambdas in one TextWatcher.
 */
package com.solrodor.knight.ext

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

fun EditText.addTextChangedListener(
    beforeChanged: ((text: CharSequence?, start: Int, count: Int, after: Int) -> Unit)? = null,
    onChanged: ((text: CharSequence?, start: Int, before: Int, count: Int) -> Unit)? = null,
    afterChanged: ((Editable?) -> Unit)? = null
) {
    // Each call registers another watcher, and omitted stages do nothing.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterChanged?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeChanged?.invoke(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onChanged?.invoke(s, start, before, count)
        }
    })
}

fun EditText.addAfterTextChangedListener(callback: ((Editable?) -> Unit)) = this.addTextChangedListener(afterChanged = callback)

fun EditText.canScroll(): Boolean {
    val scrollY = scrollY
    // Example: text 500 px tall in a 300 px view with 20 px top and bottom padding gives 500 - 260
    // = 240.
    val scrollRange = layout.height - (height - compoundPaddingTop - compoundPaddingBottom)
    // Text shorter than the view gives a negative range, so both checks fail and the result is
    // false.
    return if (scrollRange == 0) {
        false
    } else scrollY > 0 || scrollY < scrollRange - 1
}
