package com.evrario.pass.ui.view

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.EditText

/**
 * EditText with a clear button at its right end, shown while it has focus and text; tapping the
 * button empties the field.
 */
class QuickDelEditView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.editTextStyle) : EditText(context, attrs, defStyleAttr) {

    private val delDrawable: Drawable = context.resources.getDrawable(android.R.drawable.ic_menu_close_clear_cancel).also {
        it.setBounds(0, 0, it.intrinsicWidth / 2, it.intrinsicHeight / 2)
    }

    private var quickDelEnable = true

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = updateDelButton()
        })
        setOnFocusChangeListener { _, _ -> updateDelButton() }
    }

    fun setQuickDelEnable(enable: Boolean) {
        quickDelEnable = enable
        updateDelButton()
    }

    private fun updateDelButton() {
        val show = quickDelEnable && hasFocus() && text.isNotEmpty()
        setCompoundDrawables(compoundDrawables[0], compoundDrawables[1], if (show) delDrawable else null, compoundDrawables[3])
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP && compoundDrawables[2] != null
                && event.x >= width - paddingRight - delDrawable.bounds.width()) {
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }
}
