/*
 * Collects dialog settings through chained setters that store a field and return the same builder,
 * then create() turns them into a Dialog built from an alert layout. create() reads the fields
 * once, so the setters must run before it. Parts that are not configured are hidden: an empty
 * title removes the title view, and a null button text hides that button and restyles the other
 * one.
 */
package com.evrario.pass.ui.view

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evrario.pass.ui.ResourceIds

class AlertDialogBuilder(private val mContext: Context) {

    /**
     * Empty by default, which makes create() hide the title view.
     */
    private var title: CharSequence = ""

    private var message: CharSequence? = null
    /**
     * A null text here or in negativeText hides that button in create().
     */
    private var positiveText: CharSequence? = null
    private var positiveListener: ((Dialog, Int) -> Unit)? = null
    private var negativeText: CharSequence? = null
    private var negativeListener: ((Dialog, Int) -> Unit)? = null
    private var keyListener: DialogInterface.OnKeyListener? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null

    /**
     * When set, customView goes into ll_main and hides the scroll view, while contentView replaces
     * all children of ll_content.
     */
    private var customView: View? = null
    private var contentView: View? = null

    fun setTitle(title: CharSequence): AlertDialogBuilder {
        this.title = title
        return this
    }

    fun setMessage(content: CharSequence): AlertDialogBuilder {
        this.message = content
        return this
    }

    /**
     * With null text the listener is stored but never attached, since create() hides the cancel
     * button.
     */
    fun setNegativeButton(
        text: CharSequence?,
        listener: (Dialog, Int) -> Unit
    ): AlertDialogBuilder {
        this.negativeText = text
        this.negativeListener = listener
        return this
    }

    fun setPositiveButton(
        text: CharSequence?,
        listener: (Dialog, Int) -> Unit
    ): AlertDialogBuilder {
        this.positiveText = text
        this.positiveListener = listener
        return this
    }

    fun create(): Dialog {
        val dialog = Dialog(mContext, ResourceIds.StyleResources.Dialog)
        dialog.setContentView(ResourceIds.LayoutRes.lib_pass_dialog_alert)
        // Sizes the window to wrap its content; the !! throws if the dialog has no window.
        dialog.window!!
                .setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val titleTv = dialog.findViewById(ResourceIds.IdRes.tv_title) as TextView
        val contentTv = dialog.findViewById(ResourceIds.IdRes.tv_content) as TextView
        val btnCancel = dialog.findViewById(ResourceIds.IdRes.btn_cancel) as Button
        val btnSend = dialog.findViewById(ResourceIds.IdRes.btn_ok) as Button

        // the message is rendered as HTML
        contentTv.text = Html.fromHtml(message.toString())

        if (title.isEmpty()) {
            titleTv.visibility = View.GONE
            // With no title, the message gets side margins from lib_pass_25dp and top and bottom
            // margins from lib_pass_30dp.
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val marginTop = mContext.resources.getDimensionPixelSize(ResourceIds.DimenRes.lib_pass_30dp)
            val marginSide = mContext.resources.getDimensionPixelSize(ResourceIds.DimenRes.lib_pass_25dp)
            lp.setMargins(marginSide, marginTop, marginSide, marginTop)
            contentTv.layoutParams = lp
        } else {
            titleTv.visibility = View.VISIBLE
            titleTv.text = title
        }
        //custom view
        if (customView != null) {
            val llMain = dialog.findViewById(ResourceIds.IdRes.ll_main) as LinearLayout
            llMain.visibility = View.VISIBLE
            llMain.addView(
                customView,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val scrollView = dialog.findViewById(ResourceIds.IdRes.scrollView) as ScrollView
            scrollView.visibility = View.GONE
        }
        if (contentView != null) {
            val llContent = dialog.findViewById(ResourceIds.IdRes.ll_content) as LinearLayout
            llContent.visibility = View.VISIBLE
            // Existing children are removed first, so contentView is the only child.
            llContent.removeAllViews()
            llContent.addView(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        if (negativeText != null) {
            btnCancel.text = negativeText
            // The dialog is dismissed before the listener runs, and the second argument is 0 for
            // both buttons.
            btnCancel.setOnClickListener {
                dialog.dismiss()
                negativeListener?.invoke(dialog, 0)
            }
        } else {
            btnCancel.visibility = View.GONE
            // With the cancel button gone, the OK button alone takes the
            // lib_pass_dialog_bottom_btn background; the positive branch below mirrors this.
            btnSend.setBackgroundDrawable(
                mContext.resources.getDrawable(ResourceIds.DrawableRes.lib_pass_dialog_bottom_btn))
        }
        if (positiveText != null) {
            btnSend.text = positiveText
            btnSend.setOnClickListener {
                dialog.dismiss()
                positiveListener?.invoke(dialog, 0)
            }
        } else {
            btnSend.visibility = View.GONE
            btnCancel.setBackgroundDrawable(
                mContext.resources.getDrawable(ResourceIds.DrawableRes.lib_pass_dialog_bottom_btn))
        }
        // Listeners are attached only when set.
        keyListener?.let { dialog.setOnKeyListener(keyListener) }
        cancelListener?.let { dialog.setOnCancelListener(cancelListener) }
        return dialog
    }
}
