/*
 * Wraps a QuickDelEditView with an eye button that switches the field between masked and plain
 * text. initView inflates the layout, turns off quick delete, fills two lookup maps, then starts
 * the field masked and binds the toggle. Callers reach the field through editor, or its text
 * through editableText, and both are looked up by id on each access.
 */
package com.evrario.pass.ui.view

import android.content.Context
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.method.TransformationMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.evrario.pass.ui.ResourceIds

class PasswordEditor: FrameLayout {

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView(context)
    }

    /**
     * Pairs each of the two transformation methods with the other one.
     */
    private lateinit var availTypeMap: HashMap<TransformationMethod, TransformationMethod>

    /**
     * Links each transformation method to one of the two eye icon drawables.
     */
    private lateinit var btnResMap: HashMap<TransformationMethod, Int>

    private fun initMaps() {
        availTypeMap = HashMap()
        availTypeMap[HideReturnsTransformationMethod.getInstance()] = PasswordTransformationMethod.getInstance()
        availTypeMap[PasswordTransformationMethod.getInstance()] = HideReturnsTransformationMethod.getInstance()
        btnResMap = HashMap()
        btnResMap[HideReturnsTransformationMethod.getInstance()] = ResourceIds.DrawableRes.lib_pass_icon_input_visible
        btnResMap[PasswordTransformationMethod.getInstance()] = ResourceIds.DrawableRes.lib_pass_icon_input_invisible
    }

    private fun initView(context: Context) {
        inflate(context, ResourceIds.LayoutRes.lib_pass_custom_password_editor, this)
        findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).setQuickDelEnable(false)
        initMaps()
        bindListeners()
    }

    private fun bindListeners() {
        findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).transformationMethod = PasswordTransformationMethod.getInstance()
        findViewById<ImageView>(ResourceIds.IdRes.btnSwitchVisible).setOnClickListener {
            // The platform methods are singletons from getInstance, so comparing with the field's
            // current method tells which mode it is in.
            if (PasswordTransformationMethod.getInstance() == findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).transformationMethod) {
                findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<ImageView>(ResourceIds.IdRes.btnSwitchVisible).setImageResource(ResourceIds.DrawableRes.lib_pass_icon_input_invisible)
            } else {
                findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<ImageView>(ResourceIds.IdRes.btnSwitchVisible).setImageResource(ResourceIds.DrawableRes.lib_pass_icon_input_visible)
                findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).setSelection(findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).text.length)
            }
            // Changing the transformation method can move the cursor, so it is put back at the end
            // of the text after either switch.
            findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).setSelection(findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt).text.length)
        }
    }

    val editor: QuickDelEditView
        get() {
            return findViewById(ResourceIds.IdRes.editPasswordEt)
        }

    val editableText: Editable
        get() = findViewById<QuickDelEditView>(ResourceIds.IdRes.editPasswordEt)?.editableText ?: Editable.Factory.getInstance().newEditable("")
}
