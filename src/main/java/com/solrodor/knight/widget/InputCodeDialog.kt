/*
 * Shows a full-screen instructions dialog for an input code, in one of two text variants picked by
 * isFetch, with a tappable hotline link, a close icon and a send-code line that turns into a
 * one-minute countdown. Builder.build inflates the layout, fills every text and wires the
 * callbacks. It then hands the send-code view, the variant flag and one SpannableStringBuilder to
 * the dialog. The caller's click callback receives the dialog and can call startCountdown. That
 * disables the send-code view and posts a 10011 message to the handler each second, which rewrites
 * the text through formatSpan until the count ends. Dismissing the dialog cuts a running countdown
 * short and restores the enabled state.
 */
package com.solrodor.knight.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R

/**
 * 输入码说明弹框
 */
class InputCodeDialog : Dialog {
    /**
     * Used by the handler and startCountdown to resolve the countdown and send-code strings.
     */
    lateinit var activity: Activity

    private lateinit var sendCodeText: TextView
    private lateinit var closeImg: ImageView
    /**
     * The single builder that formatSpan clears and refills on every text update; assigned by
     * Builder.build.
     */
    private lateinit var builder: SpannableStringBuilder
    /**
     * True selects the fetch string resources and false the send ones; copied from the Builder.
     */
    private var isFetch: Boolean = true
    //当前的倒计时时间
    private var countdown = 60

    /**
     * Only Builder.build sets sendCodeText, closeImg and builder, so calling startCountdown on a
     * dialog made directly with this constructor throws for an uninitialized lateinit property.
     */
    constructor(activity: Activity, themeResId: Int) : super(activity, themeResId) {
        this.activity = activity
    }

    /**
     * These spans are single instances shared by every dialog; build() gives each dialog its own
     * hotline span with its own callback.
     */
    companion object Spans {
        val redSpan = ForegroundColorSpan(Color.parseColor("#E7091D"))
        val graySpan = ForegroundColorSpan(Color.parseColor("#BBBBBB"))
        val hotlineSpan = LinkSpan("5550123")

        /**
         * Replaces the builder's whole content with start followed by text, coloring only text.
         * For example, start "1. " gives length 3, so a 10-character text gets the span over
         * indices 3 to 13.
         */
        fun formatSpan(
            builder: SpannableStringBuilder,
            start: String,
            text: String,
            span: Any
        ): SpannableStringBuilder {
            // Spans are removed before the text so that no span from the previous content stays
            // attached.
            builder.clearSpans()
            builder.clear()
            builder.append(start)
            val length = builder.length
            builder.append(text)
            builder.setSpan(span, length, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            return builder
        }
    }

    /**
     * Created with no Looper argument, so it runs on the looper of the thread that constructs the
     * dialog, and all countdown ticks update the views there.
     */
    private val handler = @SuppressLint("HandlerLeak")
    object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            // 10011 is the only message this dialog posts, and each one is one countdown tick.
            if (msg?.what == 10011) {
                // Starting from 60, the ticks show 59 down to 1, one per second. The tick that
                // finds countdown at 1 takes the else branch, so the view is enabled again about
                // 60 seconds after startCountdown.
                if (countdown > 1) {
                    countdown--
                    val text = activity.getString(
                        if (isFetch) {
                            R.string.re_send_fetch_code
                        } else {
                            R.string.re_send_send_code
                        }, countdown.toString()
                    )
                    sendCodeText.text = formatSpan(builder, "1. ", text, graySpan)
                    sendEmptyMessageDelayed(10011, 1000)
                } else {
                    // Resets the counter for the next run, enables the view again, and restores
                    // the red arrow and red send text that startCountdown removed.
                    countdown = 60
                    sendCodeText.apply {
                        isEnabled = true
                        setCompoundDrawablesWithIntrinsicBounds(
                            0, 0, R.drawable.icon_arrow_red, 0
                        )
                    }
                    val text = activity.getString(
                        if (isFetch) {
                            R.string.send_fetch_message_code
                        } else {
                            R.string.send_send_message_code
                        }
                    )
                    sendCodeText.text = formatSpan(builder, "1. 点击 ", text, redSpan)
                }
            }
        }
    }

    /**
     * Shows the current count in gray, removes the arrow and schedules the first tick one second
     * later.
     */
    fun startCountdown() {
        // The enabled check keeps repeated taps during a countdown from posting extra tick chains.
        if (sendCodeText.isEnabled) {
            sendCodeText.isEnabled = false
            val text = activity.getString(
                if (isFetch) {
                    R.string.re_send_fetch_code
                } else {
                    R.string.re_send_send_code
                }, countdown.toString()
            )
            sendCodeText.text = formatSpan(builder, "1. ", text, graySpan)
            sendCodeText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            handler.sendEmptyMessageDelayed(10011, 1000)
        }
    }

    /**
     * Wraps every listener, including the no-op one that build installs, so the countdown cleanup
     * runs on each dismiss before the caller's listener. A later call replaces both the wrapper
     * and the earlier listener.
     */
    override fun setOnDismissListener(listener: DialogInterface.OnDismissListener?) {
        super.setOnDismissListener {
            // Read before removal, because removing the messages would make hasMessages always
            // false.
            val counting = handler.hasMessages(10011)
            handler.removeCallbacksAndMessages(null)
            if (counting) {
                // Ends the interrupted countdown so the button is enabled when shown again.
                countdown = 1
                // Called directly rather than posted, so the else branch resets the view
                // synchronously before the dialog closes.
                handler.handleMessage(handler.obtainMessage(10011))
            }
            listener?.onDismiss(it)
        }
    }

    /**
     * Each build() call inflates a fresh view and overwrites these fields, so the last build's
     * views are what the fields hold afterwards.
     */
    class Builder constructor(private val activity: Activity, private val isFetch: Boolean) {
        private lateinit var tip1Title: TextView
        private lateinit var tip1Text: TextView
        private lateinit var tip2Title: TextView
        private lateinit var tip2Text: TextView
        private lateinit var tip3Text: TextView
        private lateinit var tip4Text: TextView
        private lateinit var sendCodeText: TextView

        private lateinit var closeImg: ImageView
        private lateinit var builder: SpannableStringBuilder
        /**
         * Both callbacks start as no-ops. They are read from these fields when a tap happens, so
         * setting one after build still affects dialogs already built by this Builder.
         */
        private var phoneCallback: (phone: String) -> Unit = NoOpPhoneCallback
        private var clickCallback: (View, InputCodeDialog) -> Unit = NoOpClickCallback

        fun setPhoneCallback(callback: (phone: String) -> Unit): Builder {
            phoneCallback = callback
            return this
        }

        fun setClickCallback(callback: (View, InputCodeDialog) -> Unit): Builder {
            clickCallback = callback
            return this
        }

        /**
         * Sizes the dialog window to the display's full width and height and blocks cancelling by
         * an outside touch.
         */
        @SuppressLint("SetTextI18n")
        fun build(): InputCodeDialog {
            val dialog = InputCodeDialog(activity, R.style.Dialog)
            @SuppressLint("InflateParams")
            val view = View.inflate(activity, R.layout.dialog_input_code_instructions_layout, null)
            tip1Title = view.findViewById(R.id.tip1Title)
            tip1Text = view.findViewById(R.id.tip1Text)
            tip2Title = view.findViewById(R.id.tip2Title)
            tip2Text = view.findViewById(R.id.tip2Text)
            tip3Text = view.findViewById(R.id.tip3Text)
            tip4Text = view.findViewById(R.id.tip4Text)
            sendCodeText = view.findViewById(R.id.sendCodeText)
            closeImg = view.findViewById(R.id.closeImg)
            builder = SpannableStringBuilder()
            // Passes the dialog itself so the callback can call startCountdown or dismiss on it.
            sendCodeText.setOnClickListener { view -> clickCallback(view, dialog) }
            tip1Title.text = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_title1
                } else {
                    R.string.look_send_code_title1
                }
            )
            tip2Title.text = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_title2
                } else {
                    R.string.look_send_code_title2
                }
            )
            tip1Text.text = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_tip1
                } else {
                    R.string.look_send_code_tip1
                }
            )

            tip2Text.text = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_tip2
                } else {
                    R.string.look_send_code_tip2
                }
            )
            tip3Text.text = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_tip3
                } else {
                    R.string.look_send_code_tip3
                }
            )
            val tip4 = activity.getString(
                if (isFetch) {
                    R.string.look_fetch_code_tip4
                } else {
                    R.string.look_send_code_tip4
                }
            )
            val tip4Builder = SpannableStringBuilder(tip4)
            // Marks the seven characters of the hotline string inside tip4 with a new LinkSpan per
            // dialog, whose callback forwards the tapped phone string to phoneCallback.
            val hotlineIndex = tip4.indexOf("5550123")
            tip4Builder.setSpan(LinkSpan("5550123").also { span ->
                span.setCallback(object : (String) -> Unit {
                    override fun invoke(phone: String) {
                        phoneCallback(phone)
                    }

                })
            }, hotlineIndex, hotlineIndex + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod is what routes taps on tip4Text to the clickable span.
            tip4Text.movementMethod = LinkMovementMethod.getInstance()
            tip4Text.text = tip4Builder

            val sendText = activity.getString(
                if (isFetch) {
                    R.string.send_fetch_message_code
                } else {
                    R.string.send_send_message_code
                }
            )
            // Initial send text in red, in the same format that the handler restores when a
            // countdown ends.
            sendCodeText.text = formatSpan(builder, "1. 点击 ", sendText, redSpan)
            closeImg.setOnClickListener(DismissOnClickListener(dialog))
            // Installs the countdown-reset wrapper even if the caller never sets a dismiss
            // listener.
            dialog.setOnDismissListener(NoOpDismissListener)
            dialog.setContentView(view)
            val window = activity.windowManager
            val defaultDisplay = window.defaultDisplay
            val attributes = dialog.window.attributes
            attributes.width = defaultDisplay.width
            attributes.height = defaultDisplay.height
            dialog.window.attributes = attributes
            dialog.setCanceledOnTouchOutside(false)
            // These assignments must come before any startCountdown call, because the dialog reads
            // them as lateinit fields.
            dialog.sendCodeText = sendCodeText
            dialog.closeImg = closeImg
            dialog.isFetch = isFetch
            dialog.builder = builder
            return dialog
        }
    }
}
