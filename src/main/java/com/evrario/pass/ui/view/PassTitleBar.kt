/*
 * Inflates a title bar layout into a RelativeLayout and lets callers set the title, the right-hand
 * text and its color, the left button's background, and click handlers for both sides. Each setter
 * looks up its child TextView by id on every call.
 */
package com.evrario.pass.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.evrario.pass.ui.ResourceIds

class PassTitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {
    init {
        inflateLayout(context)
    }

    private fun inflateLayout(context: Context) {
        View.inflate(context, ResourceIds.LayoutRes.lib_pass_widget_title_bar, this)
    }

    /**
     * 设置右侧文字
     */
    fun setRightTextAndColor(rightText: String, color: Int) {
        findViewById<TextView>(ResourceIds.IdRes.pass_btn_right).text = rightText
        findViewById<TextView>(ResourceIds.IdRes.pass_btn_right).setTextColor(color)
    }

    /**
     * 设置左侧drawable
     */
    fun setLeftDrawable(drawableId: Int) {
        // The resource becomes the left view's background, replacing any background set by the
        // layout.
        findViewById<TextView>(ResourceIds.IdRes.lib_pass_btn_left).setBackgroundResource(drawableId)
    }

    fun setLeftOnClickListener(onClickListener: OnClickListener) {
        findViewById<TextView>(ResourceIds.IdRes.lib_pass_btn_left).setOnClickListener(onClickListener)
    }

    /**
     * The listener goes on the right text view itself, not on the whole bar.
     */
    fun setOnRightClickListener(onClickListener: OnClickListener) {
        findViewById<TextView>(ResourceIds.IdRes.pass_btn_right).setOnClickListener(onClickListener)
    }

    fun setTitleContent(title: String) {
        findViewById<TextView>(ResourceIds.IdRes.passTitleTv).text = title
    }

}
