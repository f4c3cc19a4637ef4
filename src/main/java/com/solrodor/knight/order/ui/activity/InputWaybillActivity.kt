/*
 * Collects a 12-character waybill number, checks it with ValiDateBillIdTask and returns it to the
 * calling activity. initData wires the title back button, the input listeners, the submit button
 * and a window layout listener. Finishing the input runs initLayout, whose callback enables submit
 * only on errno 0, and any deletion disables it again. onGlobalLayout lifts the submit button
 * above the soft keyboard. Each exit sets RESULT_OK, and only the submit path adds the "extra"
 * string.
 */
package com.solrodor.knight.order.ui.activity

import android.content.Intent
import android.graphics.Rect
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.order.task.ValiDateBillIdTask
import com.solrodor.knight.widget.VerificationEditView
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import kotlinx.android.synthetic.main.activity_input_waybill_layout.*

class InputWaybillActivity :BaseTitleActivity<LifecycleCallback>(),ViewTreeObserver.OnGlobalLayoutListener{

    // Submit button label, assigned in initData before the button uses it.
    private lateinit var btnText: String

    override fun getLayoutId() = R.layout.activity_input_waybill_layout

    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        btnText = getString(R.string.complete)
        // A null or empty "btn_text" extra keeps the default complete label.
        if (!TextUtils.isEmpty(intent.getStringExtra("btn_text"))) {
            btnText = intent.getStringExtra("btn_text")
        }
        titleView.setMidText(R.string.input_waybill)
        titleView.setLeftClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                mVerificationEditView.hideKeyboard()
                // Leaving through the title button returns RESULT_OK with no extras, so the caller
                // can tell it apart from submit only by the missing "extra".
                setResult(RESULT_OK,Intent())
                finish()
            }
        })

        // Makes onGlobalLayout run after each layout pass of the window, including when the
        // keyboard opens or closes.
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)

        //修改输入框的宽度
        mVerificationEditView.setEtItemWidth(Math.round((DisplayUtils.getScreenWidth(this) - DensityUtils.dpToPx(this, 113.toFloat())).toFloat() / 12))

        //监听是否输入完毕
        mVerificationEditView.setInputCompleteListener(object : VerificationEditView.InputCompleteListener{
            override fun onComplete() {
                // Validation runs only at exactly 12 characters; any other length leaves the state
                // unchanged.
                if (mVerificationEditView.inputContent.length == 12) {
                    initLayout()
                }
            }
            override fun onDelete() {
                // Any deletion clears a previous validation, so the edited number must pass the
                // check again before submit works.
                mSubmitText.setEnabled(false)
                waybillTipText.setText("请输入运单号")
                waybillTipText.setTextColor(resources.getColor(R.color.color_999999))
            }
        })

        // Posting waits until the view is attached before the keyboard is requested.
        mVerificationEditView.post(object:Runnable {
            public override fun run() {
                mVerificationEditView.showKeyboard()
            }
        })
        // Submit stays disabled until the validation callback reports errno 0.
        mSubmitText.setEnabled(false)
        mSubmitText.setText(btnText)
        mSubmitText.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(v: View) {
                val intent = Intent()
                intent.putExtra("extra", mVerificationEditView.inputContent)
                setResult(RESULT_OK, intent)
                mVerificationEditView.hideKeyboard()
                finish()
            }
        })
    }


    override fun onGlobalLayout() {
        val r = Rect()
//        计算出可见屏幕的高度
        window.decorView.getWindowVisibleDisplayFrame(r)
//        获得屏幕整体的高度
        val rootViewheight = DisplayUtils.getScreenHeight(this)
//        获得键盘高度
        val submitParent = mSubmitText.getParent() as View
        val parentLocation = IntArray(2)
        submitParent.getLocationOnScreen(parentLocation)
        // This is how far the button's parent reaches below the visible frame. If the parent's
        // bottom is at 1920 px and the frame ends at 1100 px, the result is 820. When the keyboard
        // is hidden, the parent ends inside the frame and the value is clamped to 0.
        val keyboardHeight = Math.max(0, parentLocation[1] + submitParent.height - r.bottom)
//        boolean可以用来判断当前键盘是显示还是隐藏状态
        val keyboard = keyboardHeight > DisplayUtils.getScreenHeight(this) / 3


        PushLogger.error("keyboard --> $keyboard --> height --> $keyboardHeight")


        val RelativeLayout_layoutParams = mSubmitText.getLayoutParams() as RelativeLayout.LayoutParams
        // Margin is 15dp plus the part of the button's parent that lies below the visible frame,
        // which is zero when the keyboard is hidden. The keyboard flag above only feeds the log.
        val bottomMargin = DensityUtils.dpToPx(this,15.toFloat()) + keyboardHeight
        // Setting the params asks for another layout pass, so they are set only when the margin changes.
        if (RelativeLayout_layoutParams.bottomMargin != bottomMargin) {
            RelativeLayout_layoutParams.bottomMargin = bottomMargin
            mSubmitText.setLayoutParams(RelativeLayout_layoutParams)
        }
    }


    /**
     * 全部输入完毕之后的处理
     */
    private fun initLayout() {
        val inputContent = mVerificationEditView.inputContent
        val param = ValiDateBillIdTask.ValiDataBillIdParam(inputContent)
        //根据返回值提示用户
        ValiDateBillIdTask.validate(param){
            // A null result only reopens the keyboard and leaves the button and tip as they were.
            if (it == null) {
                mVerificationEditView.showKeyboard()
                return@validate
            }
            // errno 0 enables submit. Any other value shows the server's errmsg in color_e7091d
            // and reopens the keyboard for correction.
            if (it.errno == 0) {
                mSubmitText.setEnabled(true)
                waybillTipText.setText("运单号有效")
                waybillTipText.setTextColor(resources.getColor(R.color.color_999999))
            } else {
                mVerificationEditView.showKeyboard()
                waybillTipText.setText(it.errmsg)
                waybillTipText.setTextColor(resources.getColor(R.color.color_e7091d))
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here and returns the same empty RESULT_OK as the title button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_OK,Intent())
            finish()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
