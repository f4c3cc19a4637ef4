/*
 * Shows a full-screen popup for entering a whole-number weight and asks GetDeliveryPriceTask for a
 * delivery price using that weight multiplied by 1000. When the reply has errno 0, the scaled
 * weight is written to the order. If the reply also carries data, the scaled weight and the
 * returned PayModel go to the callback and the popup closes. The submit area stays disabled while
 * the field is empty or holds just "0". Showing the popup clears the field and raises the keyboard
 * after a delay. Closing hides the keyboard before the exit animations. On each global layout, the
 * bottom panel and scroll view are handed to PopupLayoutHelper.
 */
package com.solrodor.knight.order.popup

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow
import com.solrodor.knight.base.PopupLayoutHelper
import com.solrodor.knight.ext.addAfterTextChangedListener as afterTextChanged
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.order.task.GetDeliveryPriceTask
import com.solrodor.knight.order.task.PriceWeightParam
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout

class WeightInputPopup(
    private val activity: Activity,
    val order: Order,
    val callback: (weight: Int, payModel: PayModel) -> Unit,
) : BasePopupWindow(activity) {
    private lateinit var parentView: View
    private lateinit var bottomView: View
    private lateinit var scrollView: View
    private lateinit var closeImg: ImageView
    private lateinit var titleText: TextView
    private lateinit var submitLayout: LoadingStateLayout
    private lateinit var inputEdit: EditText

    init {
        initViews()
        initPopup()
    }

    private fun initViews() {
        parentView = View.inflate(activity, R.layout.popup_order_weight_layout, null)
        bottomView = parentView.findViewById(R.id.popup_bottom_layout)
        scrollView = parentView.findViewById(R.id.scrollView)
        closeImg = parentView.findViewById(R.id.popup_close_img)

        titleText = parentView.findViewById(R.id.popup_title_text)
        closeImg.setOnClickListener {
            dismissWithKeyboard()
        }

        submitLayout = parentView.findViewById(R.id.submitLayout)
        // Disabled at start because the input field begins empty.
        submitLayout.isEnabled = false
        inputEdit = parentView.findViewById(R.id.inputEdit)
        inputEdit.afterTextChanged {
            it?.let {
                // A lone "0" is wiped, and submit stays disabled. Other non-empty text, such as
                // "05", enables it.
                if (it.toString() == "0") inputEdit.setText("")
                submitLayout.isEnabled = it.isNotEmpty() && it.toString() != "0"
            }
        }
        // Submission runs only through this retry callback of the loading-state layout.
        submitLayout.mOnStateClickListener = object : LoadingStateLayout.OnStateClickListener {
            override fun onRetry(view: View) {
                submitWeight()
            }
        }

        contentView = parentView
    }

    private fun initPopup() {
        isOutsideTouchable = false    //设置点击外部是否可以关闭窗口
        isFocusable = true    //获取焦点
        //设置背景
        setBackgroundDrawable(BitmapDrawable())
        height = ViewGroup.LayoutParams.MATCH_PARENT    //设置高
        width = ViewGroup.LayoutParams.MATCH_PARENT    //设置宽
        isClippingEnabled = false
    }

    private fun submitWeight() {
        // toIntOrNull yields null for text that is not an integer or does not fit an Int, and that
        // falls back to 0. For example, "12" becomes 12, which is sent as "12000".
        val weight = inputEdit.text.toString().toIntOrNull() ?: 0
        val param = PriceWeightParam(
            order.order_id,
            (weight * 1000).toString(),
            order.user_address,
            order.user_lng.toString(),
            order.user_lat.toString(),
            order.insured_info.declared_value.toString(),
            order.insured_info.goods_type
        )
        GetDeliveryPriceTask.execute(param) {
            // Loading is hidden whatever the outcome. A null reply or a non-zero errno leaves the
            // popup open without calling back.
            submitLayout.hideLoading()
            if (it?.errno == 0) {
                // The order is updated before data is checked, so a success without data changes
                // the weight but neither calls back nor closes.
                order.weight = weight * 1000
                it.data?.let { data ->
                    callback(weight * 1000, data)
                    dismiss()
                }
            }
        }
    }

    private fun dismissWithKeyboard() {
        KeyboardUtils.hideKeyboard(inputEdit)
        fadeOutAndDismiss(parentView)
        slideOut(bottomView)
    }

    override fun dismiss() {
        dismissWithKeyboard()
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()
        // The bottom panel's 252dp height goes through DensityUtils.dpToPx before being passed to
        // the layout helper together with the scroll view.
        val bottomViewHeight = DensityUtils.dpToPx(activity, 252F)
        PopupLayoutHelper.adjustLayout(this, bottomView, bottomViewHeight, true, scrollView)
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(parentView)
        slideIn(bottomView)
        // Clearing on every show makes a reopened popup start empty.
        inputEdit.text.clear()
        // The keyboard request is posted 150 ms later, after the show call and the entry
        // animations have been started.
        inputEdit.postDelayed({
            KeyboardUtils.showKeyboard(inputEdit)
        }, 150L)
    }
}
