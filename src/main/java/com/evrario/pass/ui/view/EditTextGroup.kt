/*
 * Tracks which EditTexts in a set hold text, keyed by the tag given to each. Each added field gets
 * a watcher that updates filledTags on every edit and then tells the listener whether all of the
 * fields or only some are filled.
 */
package com.evrario.pass.ui.view

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

class EditTextGroup(internal val groupTextWatcher: EditTextGroupListener) {
    /**
     * Only the watcher removes tags, when a field becomes empty; fields that share a tag count as
     * one.
     */
    internal val filledTags = HashSet<String>()
    internal val editTexts = mutableListOf<EditText>()

    fun getEditTextCount():Int{
        return editTexts.size
    }

    internal fun collectFilled() {
        for (editText in editTexts) {
            val value = editText.editableText
            if (value.isNotEmpty()) {
                filledTags.add(editText.tag as String)
            }
        }
    }

    /**
     * Text already present when the field is added is counted at once, without waiting for an
     * edit.
     */
    fun addEditText(editText: EditText, tag: String) {
        editText.tag = tag
        editText.addTextChangedListener(EditTextGroupWatcher(this, tag, filledTags, tag))
        val value = editText.editableText
        if (value.isNotEmpty()) {
            filledTags.add(tag)
        }
        editTexts.add(editText)
    }

    interface EditTextGroupListener {
        fun onPartialFilled()
        fun onAllFilled()
    }

    open class FilledTextWatcher(private val countSet: MutableSet<String>, private val editorTag: String) : TextWatcher {

        override fun afterTextChanged(editable: Editable) {
            // Length 0 removes the tag, and any other length adds it.
            when (editable.length) {
                0 -> countSet.remove(editorTag)
                else -> countSet.add(editorTag)
            }
            onChanged()
        }

        open fun onChanged() {}

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    }
}
