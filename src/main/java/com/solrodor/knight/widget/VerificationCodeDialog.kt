/*
 * Shows a popup for entering a four-character code, built by a nested builder that inflates the
 * layout, wires the listeners and hands the views it finds to the dialog. The builder's callbacks
 * receive the finished code, rule clicks and close clicks, and each defaults to an empty object.
 * After build, show brings up the keyboard after a short delay, and dismiss hides the keyboard
 * before the window closes. The dialog's view fields are lateinit and are set only at the end of
 * build, so its methods need a dialog made by the builder.
 */
package com.solrodor.knight.widget

import android.app.Activity
import android.app.Dialog
import android.view.Display
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R

class VerificationCodeDialog(activity: Activity, themeResId: Int) : Dialog(activity, themeResId) {

    private lateinit var verificationEditView: VerificationEditView
    private lateinit var titleText: TextView
    private lateinit var tipText: TextView
    private lateinit var closeImg: ImageView
    private lateinit var ruleText: TextView

    /**
     * Shows the soft keyboard for the code field; show calls this 100 ms after the dialog appears.
     */
    fun clearInput() {
        verificationEditView.showKeyboard()
    }

    /**
     * Makes the tip visible with the given text; onDelete in build hides and empties it again on
     * the next deletion.
     */
    fun showTip(tip: CharSequence) {
        tipText.text = tip
        tipText.visibility = View.VISIBLE
    }

    /**
     * Hides the soft keyboard for the code field.
     */
    fun resetInput() {
        verificationEditView.hideKeyboard()
    }

    override fun dismiss() {
        // Both tasks go on the decor view's queue, so the keyboard is hidden before the delayed
        // super.dismiss runs.
        window.decorView.post {
            verificationEditView.hideKeyboard()
        }
        // Give the keyboard time to close before the dialog goes away
        window.decorView.postDelayed({
            super.dismiss()
        }, 200)
    }

    override fun show() {
        super.show()
        // The keyboard is requested 100 ms after super.show has put the window on screen.
        window.decorView.postDelayed({
            clearInput()
        }, 100)
    }

    /**
     * Each setter returns the builder through apply so calls can be chained, and each build call
     * makes a new dialog.
     */
    class Builder(private val activity: Activity) {

        private lateinit var verificationEditView: VerificationEditView
        private lateinit var titleText: TextView
        private lateinit var tipText: TextView
        private lateinit var closeImg: ImageView
        private lateinit var ruleText: TextView
        /**
         * Share of the display width given to the dialog; for example, a 1080-pixel display gives
         * (1080 * 0.76).toInt() = 820.
         */
        private val widthRatio: Double = 0.76

        private var title: CharSequence = ""
        private var rule: CharSequence = ""

        /**
         * Empty defaults, so an unset callback does nothing when its event fires.
         */
        private var inputCallback: (tip: String) -> Unit = DefaultInputCallback
        private var ruleClickCallback: (view: View, dialog: VerificationCodeDialog) -> Unit =
            DefaultRuleCallback
        private var closeClickCallback: (view: View, dialog: VerificationCodeDialog) -> Unit =
            DefaultCloseCallback

        fun setTitle(title: CharSequence) = apply {
            this.title = title
        }


        fun setInputCallback(callback: (tip: String) -> Unit) = apply {
            this.inputCallback = callback
        }

        fun setRuleClickCallback(callback: (view: View, dialog: VerificationCodeDialog) -> Unit) =
            apply {
                this.ruleClickCallback = callback
            }

        fun build(): VerificationCodeDialog {
            val dialog = VerificationCodeDialog(activity, R.style.Dialog)
            val view = View.inflate(activity, R.layout.dialog_input_code_layout, null)
            // verificationEditView and tipText are locals that shadow the builder fields, and the
            // listeners below capture these locals.
            val verificationEditView: VerificationEditView = view.findViewById(R.id.mVerificationEditView)
            titleText = view.findViewById(R.id.titleText)
            val tipText: TextView = view.findViewById(R.id.tipText)
            ruleText = view.findViewById(R.id.ruleText)
            closeImg = view.findViewById(R.id.closeImg)

            titleText.text = title
            ruleText.text = rule

            verificationEditView.setInputCompleteListener(
                object : VerificationEditView.InputCompleteListener {
                    override fun onComplete() {
                        val inputContent: String = verificationEditView.getInputContent()
                        // Only a full 4-digit code is passed on
                        if (inputContent.length == 4) {
                            inputCallback(inputContent)
                        }
                    }

                    // Any deletion hides and clears a tip set by showTip.
                    override fun onDelete() {
                        tipText.visibility = View.GONE
                        tipText.text = ""
                    }
                })

            ruleText.setOnClickListener {
                ruleClickCallback(it, dialog)
            }

            // The user callback runs first, then the dialog closes; 200 ms later the field is
            // cleared and the tip hidden, the same delay dismiss waits before closing the window.
            closeImg.setOnClickListener {
                closeClickCallback(it, dialog)
                verificationEditView.hideKeyboard()
                dialog.dismiss()
                verificationEditView.postDelayed({
                    verificationEditView.clearAll()
                    tipText.visibility = View.GONE
                }, 200)
            }

            dialog.setContentView(view)
            val windowManager: WindowManager = activity.windowManager
            val display: Display = windowManager.defaultDisplay
            // The new width takes effect only once the changed attributes are assigned back to the
            // window.
            val lp: WindowManager.LayoutParams = dialog.window.attributes

            lp.width = (display.width * widthRatio).toInt()
            dialog.window.attributes = lp
            // Touches outside the dialog leave it open.
            dialog.setCanceledOnTouchOutside(false)

            // These assignments give the dialog's lateinit fields their values; without them, its
            // methods would throw on first use.
            dialog.verificationEditView = verificationEditView
            dialog.tipText = tipText
            dialog.titleText = titleText
            dialog.ruleText = ruleText
            dialog.closeImg = closeImg

            return dialog
        }

        fun setRule(rule: CharSequence) = apply {
            this.rule = rule
        }

        fun setCloseClickCallback(callback: (view: View, dialog: VerificationCodeDialog) -> Unit) =
            apply {
                this.closeClickCallback = callback
            }

        private object DefaultInputCallback : (String) -> Unit {
            override fun invoke(p1: String) {

            }

        }

        private object DefaultCloseCallback : (View, VerificationCodeDialog) -> Unit {
            override fun invoke(p1: View, p2: VerificationCodeDialog) {
            }

        }

        private object DefaultRuleCallback : (View, VerificationCodeDialog) -> Unit {
            override fun invoke(p1: View, p2: VerificationCodeDialog) {
            }

        }

    }
}
