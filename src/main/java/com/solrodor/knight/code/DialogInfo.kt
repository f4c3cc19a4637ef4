package com.solrodor.knight.code

/**
 * A message for the scan screen. Without showDialog it is toasted and scanning resumes; with it a
 * two-button dialog shows, the first (right-hand) button reports RIGHT, the second LEFT.
 * The other names are the ones the callers use for the same fields.
 */
class DialogInfo {

    fun interface ButtonListener {
        fun onButtonClick(button: DialogButton)
    }

    @JvmField var title: String? = null
    @JvmField var message: String? = null
    @JvmField var showDialog: Boolean = false
    @JvmField var firstButtonText: String? = null
    @JvmField var secondButtonText: String? = null
    @JvmField var cancelable: Boolean = false
    @JvmField var buttonListener: ButtonListener? = null
    @JvmField var isValid: Boolean = true
    /** A color resource id for the buttons. */
    @JvmField var color: Int = 0

    var content: String?
        get() = message
        set(value) { message = value }
    var success: Boolean
        get() = isValid
        set(value) { isValid = value }
    var showButtons: Boolean
        get() = showDialog
        set(value) { showDialog = value }
    var hasButtons: Boolean
        get() = showDialog
        set(value) { showDialog = value }
    var rightText: String?
        get() = firstButtonText
        set(value) { firstButtonText = value }
    var leftText: String?
        get() = secondButtonText
        set(value) { secondButtonText = value }
    var buttonColor: Int
        get() = color
        set(value) { color = value }

    var callback: ResultCallback<in DialogButton>? = null
        set(value) {
            field = value
            buttonListener = if (value == null) null else ButtonListener { value.onResult(it) }
        }
    var buttonCallback: ResultCallback<in DialogButton>?
        get() = callback
        set(value) { callback = value }
}
