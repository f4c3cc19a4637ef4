/*
 * Lets the user pick a reason for cancelling an order, optionally add a remark, and, after a
 * confirmation dialog, hands order id, status and reason to CancelOrderPresenter. When the reply
 * data is "true", onResult closes the screen with RESULT_OK. initData wires the whole flow: the
 * radio group sets cancelReason and shows the remark box only for the fifth option, and a text
 * watcher enables submit and updates a remaining-character counter. A global layout listener
 * decides whether the keyboard is shown and stores it in keyboardVisible, which the
 * touch-intercept strategy and the content touch listener read to dismiss the keyboard on touches
 * outside the input area.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.presenter.CancelOrderPresenter
import com.solrodor.knight.order.view.CodeCallback
import com.solrodor.knight.order.widget.OrderCancelTouchLayout
import com.solrodor.knight.util.TouchHitTester
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils

class OrderCancelActivity : BaseTitleActivity<CancelOrderPresenter>(), View.OnTouchListener, CodeCallback {


    companion object Launcher {

        /**
         * Starts the screen for a result with request code 0x03E9, so the caller gets RESULT_OK
         * back after a successful cancel; the "id" and "status" extras are read back by
         * readIntentExtras.
         */
        fun start(activity: Activity, orderid: String, status: String) {
            val intent: Intent = Intent(activity, OrderCancelActivity::class.java)
            intent.putExtra("id", orderid)
            intent.putExtra("status", status)
            activity.startActivityForResult(intent, 0x03E9)
        }
    }

    /**
     * Toggled by the layout listener so that each keyboard show or hide scrolls the content only
     * once rather than on every layout pass. It starts false, so the first keyboard-hidden pass
     * scrolls to 0 and sets it true.
     */
    private var scrolled: Boolean = false
    /**
     * Written only by the global layout listener; read by the intercept strategy and the content
     * touch listener.
     */
    private var keyboardVisible: Boolean = false
    private var reasonGroup: RadioGroup? = null
    private var remarkInput: EditText? = null
    private var inputLayout: RelativeLayout? = null
    private var submitText: TextView? = null
    private var reasonContentLayout: OrderCancelTouchLayout? = null
    private var reasonCountText: TextView? = null
    /**
     * Sent as cancel_reason. It stays empty until a reason button is checked.
     */
    private var cancelReason: String = ""
    private var orderId: String = ""
    private var orderStatus: String = ""
    private var remark: String = ""
    /**
     * Reused across submissions, which is why the submit handler removes "remark" before deciding
     * whether to add it again.
     */
    private var requestParams: MutableMap<String, String> = HashMap()

    override fun getLayoutId(): Int {
        return R.layout.activity_order_cancle_layout
    }

    override fun createPresenterProxy(): CancelOrderPresenter {
        return createPresenter()
    }

    /**
     * readIntentExtras runs first so orderId and orderStatus are set before any submit can read
     * them.
     */
    override fun initData() {
        readIntentExtras()
        titleView.setLeftTextBg(R.drawable.icon_x)
        titleView.setTitle("取消订单")
        reasonGroup = findViewById(R.id.cancel_order_group)
        remarkInput = findViewById(R.id.cancel_order_input)
        inputLayout = findViewById(R.id.cancel_order_input_layout)
        submitText = findViewById(R.id.submit_cancel_text)
        reasonContentLayout = findViewById(R.id.reason_content_layout)
        reasonContentLayout?.mTouchInterceptStrategy = object : OrderCancelTouchLayout.TouchInterceptStrategy {
            // Returns true only while the keyboard is shown and the touch lands outside
            // inputLayout, so those touches go to the layout itself, whose listener hides the
            // keyboard.
            override fun intercept(event: MotionEvent): Boolean {
                // While the keyboard is shown, intercept touches outside the input area
                if (!keyboardVisible || TouchHitTester.isInside(inputLayout!!, event.x.toInt(), event.y.toInt())) {
                    return false
                }
                return true
            }
        }
        // Returns false, so the touch is not consumed; its only effect is hiding the keyboard.
        reasonContentLayout?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (keyboardVisible) {
                    remarkInput?.let { KeyboardUtils.hideKeyboard(it) }
                }
                return false
            }
        })
        reasonCountText = findViewById(R.id.reason_count_text)
        remarkInput?.setOnTouchListener(this)
        remarkInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Submit is enabled only for non-empty text. For example, 12 characters make the
                // counter show 38.
                submitText?.isEnabled = if (s != null) !TextUtils.isEmpty(s.toString()) else false
                if (s != null) {
                    reasonCountText?.text = (50 - s.length).toString()
                }
            }
        })
        submitText?.setOnClickListener {
            DialogHelper.showDualButtonDialog(this, "提交原因后将关闭此单，并通知顾客", "确定提交", 0, "暂不提交",
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // The parameters are built only when the user confirms, so cancelling the
                    // dialog sends nothing.
                    requestParams["order_id"] = orderId
                    requestParams["order_status"] = orderStatus
                    requestParams["cancel_reason"] = cancelReason
                    // Clearing first means a remark from an earlier attempt is never sent with a
                    // different reason. It is added back only for the fifth reason and only when
                    // the text is non-empty.
                    requestParams.remove("remark")
                    if (cancelReason == "其他原因") {
                        remark = remarkInput?.text.toString()
                        if (!TextUtils.isEmpty(remark)) requestParams["remark"] = remark
                    }
                    presenter?.cancelOrder(requestParams)
                }, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }).show()

        }
        reasonGroup?.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                // Any predefined reason enables submit and clears the remark. The fifth option
                // below turns submit off again unless the input already holds text.
                submitText?.isEnabled = true
                remark = ""
                when (checkedId) {
                    R.id.radio_btn_1 -> cancelReason = "顾客要求取消"
                    R.id.radio_btn_2 -> cancelReason = "超出配送范围"
                    R.id.radio_btn_3 -> cancelReason = "商户缺货"
                    R.id.radio_btn_4 -> cancelReason = "商户要求取消"
                    R.id.radio_btn_5 -> {
                        submitText?.isEnabled = false
                        cancelReason = "其他原因"
                        updateInputVisibility(true)
                        if (remarkInput != null && !TextUtils.isEmpty(remarkInput?.text.toString())) {
                            submitText?.isEnabled = true
                        }
                        // Returning here skips updateInputVisibility(false), so the remark box
                        // stays visible. An unknown id also returns early, leaving the box as it
                        // was.
                        return

                    }
                    else -> return
                }
                updateInputVisibility(false)
            }
        })

        rootLayout?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                rootLayout.getWindowVisibleDisplayFrame(r)
                // Height hidden below the visible frame. For example, a root height of 1920 with
                // r.bottom at 1100 gives 820, which is more than 480, so the keyboard counts as
                // shown.
                val mainInvisibleHeight = rootLayout.rootView.height - r.bottom
                val screenHeight = rootLayout.rootView.height
                PushLogger.error("mainInvisibleHeight = $mainInvisibleHeight screenHeight = $screenHeight")
                if (inputLayout == null) return
                // More than a quarter of the screen hidden means the soft keyboard is shown
                if (mainInvisibleHeight > screenHeight / 4) {
                    keyboardVisible = true
                    val scrollHeight: IntArray = IntArray(2)
                    inputLayout?.getLocationInWindow(scrollHeight)
                    val top = scrollHeight[1]
                    // The scroll needed to put the input's bottom 15dp above the visible bottom.
                    // For example, top 1000, height 200, r.bottom 1100 and 15dp as 45px give 1000
                    // + 200 - 1100 + 45 = 145.
                    val bottom = top + inputLayout!!.height - r.bottom + DensityUtils.dip2px(this@OrderCancelActivity, 15f)
                    PushLogger.error("scrollHeight --> $screenHeight")
                    if (scrolled) {
                        scrolled = false
                        reasonContentLayout?.scrollTo(0, bottom)
                    }
                } else {
                    keyboardVisible = false
                    if (!scrolled) {
                        scrolled = true
                        reasonContentLayout?.scrollTo(0, 0)
                    }
                }
            }
        })
    }

    override fun createPresenter(): CancelOrderPresenter {
        return CancelOrderPresenter(this, this)
    }

    private fun updateInputVisibility(visible: Boolean) {
        if (visible) {
            inputLayout?.visibility = View.VISIBLE
            remarkInput?.let { KeyboardUtils.showKeyboard(it) }
        } else {
            inputLayout?.visibility = View.GONE
            remarkInput?.let { KeyboardUtils.hideKeyboard(it) }
        }
    }

    // Whether the text inside the EditText can still scroll vertically
    private fun canScroll(text: EditText): Boolean {
        // The layout height minus the visible text area gives the scroll range. For example, a
        // 600px text layout in a 300px view with 20px top and bottom padding gives 600 - 260 =
        // 340, and scrollY 0 is below 339, so the text can scroll. A zero range returns false.
        val offset: Int = text.scrollY
        val height: Int = text.layout.height - (text.height - text.compoundPaddingTop - text.compoundPaddingBottom)
        if (height == 0)
            return false

        return if (offset > 0)
            true
        else {
            offset < height - 1
        }

    }

    fun readIntentExtras() {
        orderId = intent.getStringExtra("id")
        orderStatus = intent.getStringExtra("status")
    }

    /**
     * While the remark text can scroll, the parent is told not to intercept, so the EditText
     * scrolls its own text. The request is released on ACTION_UP. Returning false lets the
     * EditText still handle the touch normally.
     */
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (view.id == R.id.cancel_order_input) {
            if (canScroll(remarkInput!!)) {
                view.parent.requestDisallowInterceptTouchEvent(true)
                if (motionEvent.action == MotionEvent.ACTION_UP)
                    view.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }

    /**
     * Only data equal to "true" shows the toast and closes the screen. Any other reply leaves the
     * screen open with no feedback here.
     */
    override fun onResult(model: MotherModel<String>) {
        if (model.data == "true") {
            ToastManager.getInstance().show(R.drawable.icon_toast_success, "已取消，在历史订单查看")
            setResult(Activity.RESULT_OK, Intent())
            this.finish()
        }


    }

}
