/*
 * Reports each change in a grouped EditText to the group listener.
 */
package com.evrario.pass.ui.view

internal class EditTextGroupWatcher(
        private val group: EditTextGroup,
        tag: String,
        countSet: MutableSet<String>,
        editorTag: String) : EditTextGroup.FilledTextWatcher(countSet, editorTag) {
    override fun onChanged() {
        group.collectFilled()
        when {
            // Reports all-filled once the filled tags reach the field count; otherwise reports
            // partial, including when no field is filled.
            group.filledTags.size >= group.getEditTextCount() -> {
                group.groupTextWatcher.onAllFilled()
            }
            group.filledTags.size >= 0 -> {
                group.groupTextWatcher.onPartialFilled()
            }
        }
    }
}
