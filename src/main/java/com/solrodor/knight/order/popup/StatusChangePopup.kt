/*
 * Shows a full-screen popup where the user picks one of three statuses from a radio group and
 * reports the matching code to an optional listener. The views are inflated and wired in the
 * constructor, and then the window properties are set. Showing the popup fades in the content and
 * slides in the bottom layout. Every close path, including a tap on the backdrop, goes through the
 * same fade-out and slide-out calls. setStatus maps a code back to a button and, through the radio
 * group, can notify the listener.
 */
package com.solrodor.knight.order.popup

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioGroup
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow

class StatusChangePopup(private val mContext: Context) : BasePopupWindow(mContext) {
    private lateinit var contentView: View
    private lateinit var statusGroup: RadioGroup
    private lateinit var bottomLayout: LinearLayout
    private var listener: StatusChangeListener? = null

    init {
        initViews()
        initPopup()
    }

    private fun initViews() {
        contentView = View.inflate(mContext, R.layout.popup_knight_status_change_layout, null)
        // A tap on the inflated root closes the popup through the animated path rather than the
        // base dismiss.
        contentView.setOnClickListener { hideContent() }
        statusGroup = contentView.findViewById(R.id.popup_knight_status_change_group)
        // A checked id with no matching button, such as -1 after the group is cleared, returns
        // without notifying. No code is computed while no listener is set.
        statusGroup.setOnCheckedChangeListener { _, checkedId ->
            if (listener != null) {
                // Status codes: 1 working, 2 sleeping, 3 resting
                val status = when (checkedId) {
                    R.id.popup_knight_status_reseting_btn -> 3
                    R.id.popup_knight_status_sleeping_btn -> 2
                    R.id.popup_knight_status_working_btn -> 1
                    else -> return@setOnCheckedChangeListener
                }
                listener?.onStatusChanged(status)
            }
        }
        bottomLayout = contentView.findViewById(R.id.popup_knight_status_bottom_layout)
        setContentView(contentView)
    }

    private fun initPopup() {
        isOutsideTouchable = false    //设置点击外部是否可以关闭窗口
        isFocusable = true    //获取焦点
        //设置背景
        setBackgroundDrawable(BitmapDrawable())
        height = ViewGroup.LayoutParams.MATCH_PARENT    //设置高
        width = ViewGroup.LayoutParams.MATCH_PARENT    //设置宽
        animationStyle = R.style.PopupWindowAnimation    //动画效果
        // Lets the popup window extend beyond the screen bounds, so the full-screen backdrop is
        // not clipped.
        isClippingEnabled = false
    }

    private fun hideContent() {
        fadeOutAndDismiss(contentView)
        slideOut(bottomLayout)
    }

    fun setStatus(status: Int) {
        if (::statusGroup.isInitialized) {
            val id = when (status) {
                1 -> R.id.popup_knight_status_working_btn
                2 -> R.id.popup_knight_status_sleeping_btn
                3 -> R.id.popup_knight_status_reseting_btn
                else -> return
            }
            // RadioGroup.check fires the checked-change listener when the selection changes. For
            // example, setStatus(2) from another state makes a registered listener receive
            // onStatusChanged(2).
            statusGroup.check(id)
        }
    }

    /**
     * The base dismiss is not called here, so every close request runs the fade-out and slide-out.
     */
    override fun dismiss() {
        hideContent()
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        // The window is shown first so the views are attached before their entry animations start.
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(contentView)
        slideIn(bottomLayout)
    }

    fun setListener(listener: StatusChangeListener?) {
        this.listener = listener
    }

    interface StatusChangeListener {
        fun onStatusChanged(status: Int)
    }
}
