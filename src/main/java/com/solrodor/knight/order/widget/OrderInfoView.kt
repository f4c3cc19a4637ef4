/*
 * Shows an order's info card, filling category, products, remark, weight, payment and insured
 * value from one Order in bind. bind stores the pay callback and then runs bindPayment and
 * bindInsured, which share one SpannableStringBuilder and each clear its text and spans before
 * writing, so they must run one after the other. For completed orders with trade_status "1",
 * tapping tvPayment starts requestPay. Its result goes through onPayResult to the caller's
 * callback and, when a pay URL comes back, opens ShunShouFuActivity.
 */
package com.solrodor.knight.order.widget

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.PayOrderGoodsTask
import com.solrodor.knight.util.NumberFormatter
import kotlinx.android.synthetic.main.item_order_info_layout.view.*

class OrderInfoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : LinearLayout(
    context, attrs, defStyleAttr
) {

    // Created on first use and reused across binds; clearSpans on the shared builder detaches it
    // before each new layout.
    private val priceColorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(context.resources.getColor(R.color.color_F94C09))
    }
    // Shared buffer for bindPayment and bindInsured; each clears the text and spans before
    // appending.
    private val builder: SpannableStringBuilder by lazy { SpannableStringBuilder() }
    private val graySpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(context.resources.getColor(R.color.color_999999))
    }

    // Overwritten on every bind and may become null, in which case onPayResult skips the call.
    private var payUrlCallback: ((MotherModel<PayUrlModel>?) -> Unit)? = {

    }

    init {
        View.inflate(context, R.layout.item_order_info_layout, this)
    }

    private fun bindPayment(order: Order) {
        if (order.pay_type == "3") {
            tvPaymentName.visibility = View.VISIBLE
        } else {
            tvPaymentName.visibility = View.GONE
        }

        // Hidden up front and shown again only in the trade_status "1" branch, so a rebind cannot
        // leave an old pay button visible.
        tvPayment.visibility = View.GONE
        builder.clear()
        builder.clearSpans()

        // get_user_amount is a string; a missing or unparsable value counts as 0.0 and shows the
        // grey "- -" placeholder.
        if ((order.get_user_amount?.toDoubleOrNull() ?: 0.0) > 0.0) {
            builder.append(NumberFormatter.formatAmount(order.get_user_amount?.toDoubleOrNull() ?: 0.0))
            tvOrderPayment.setTextColor(context.resources.getColor(R.color.color_333333))
        } else {
            tvOrderPayment.setTextColor(context.resources.getColor(R.color.color_999999))
            builder.append("- -")
        }
        builder.append("元")

        // The status suffix or pay button applies only to completed orders; other orders show just
        // the amount.
        if (order.trade_status != null && order.getOrderStatus() == OrderStatus.COMPLETE) {
            when (order.trade_status) {
                "1" -> {
                    tvPayment.visibility = View.VISIBLE
                    tvPayment.setOnClickListener { requestPay(order) }
                }

                "2" -> {
                    builder.append(" ")
                    // insertStart is taken after the space, so only the status words get graySpan
                    // and the amount keeps the TextView color.
                    val insertStart = builder.length
                    builder.append("已缴纳")
                    builder.setSpan(
                        graySpan,
                        insertStart,
                        builder.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }

                "3" -> {
                    builder.append(" ")
                    val insertStart = builder.length
                    builder.append("缴款处理中")
                    builder.setSpan(
                        graySpan,
                        insertStart,
                        builder.length,
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                    )
                }
            }
        }
        tvOrderPayment.text = builder
    }

    // The callback receives every result, including null ones; navigation happens only when a
    // non-empty payUrl is present.
    private fun onPayResult(model: MotherModel<PayUrlModel>?) {
        payUrlCallback?.invoke(model)
        val payUrl = model?.data?.payUrl ?: return
        if (TextUtils.isEmpty(payUrl)) {
            return
        }
        // Requires the view's context to be an Activity.
        ShunShouFuActivity.start(context as Activity, payUrl)

    }


    private fun requestPay(order: Order) {
        val value = hashMapOf<String, String>()
        value["order_id"] = order.order_id
        val trade_amount = (order.get_user_amount?.toDoubleOrNull() ?: 0.0)
        value["trade_amount"] = Math.round(trade_amount * 100).toDouble().toString()
        // Loading is shown and hidden under the same BaseActivity check, so the two calls stay
        // paired.
        if (context is BaseActivity<*>) {
            (context as BaseActivity<*>).showLoading()
        }
        PayOrderGoodsTask.request(value) {
            if (context is BaseActivity<*>) {
                (context as BaseActivity<*>).hideLoading()
            }
            onPayResult(it)
        }

    }

    private fun bindInsured(order: Order) {
        val insured = order.insured_info
        // declared_value is in hundredths: 50000 shows as formatAmount(500.0) followed by 元, with
        // the "价值…元" part in priceColorSpan and "已保价 " left plain.
        if (insured.declared_value > 0) {
            builder.clear()
            builder.clearSpans()
            builder.append("已保价 ")
            val appendStart = builder.length
            builder.append("价值")
            builder.append(NumberFormatter.formatAmount(insured.declared_value.toDouble() / 100))
                .append("元")
            val rangeEnd = builder.length
            builder.setSpan(
                priceColorSpan,
                appendStart,
                rangeEnd,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )
            tvOrderInsured.setTextColor(context.resources.getColor(R.color.color_333333))
            tvOrderInsured.text = builder
        } else {
            tvOrderInsured.setTextColor(context.resources.getColor(R.color.color_999999))
            tvOrderInsured.text = "不保价"
        }
    }

    // Every field is set in both branches of its check, so rebinding for another order leaves no
    // stale text or visibility.
    fun bind(order: Order, payUrlCallback: ((MotherModel<PayUrlModel>?) -> Unit)?) {
        this.payUrlCallback = payUrlCallback

        if (!TextUtils.isEmpty(order.goods_type_name)) {
            tvCategory.visibility = View.VISIBLE
            tvCategory.text = "·${order.goods_type_name}"
        } else {
            tvCategory.visibility = View.GONE
        }

        productsView.bindOrder(order)

        if (!TextUtils.isEmpty(order.remark)) {
            tvOrderRemark.visibility = View.VISIBLE
            tvOrderRemark.text = "备注：${order.remark}"
        } else {
            tvOrderRemark.visibility = View.GONE
        }

        // weight is divided by 1000, so 2500 shows as formatAmount(2.5) followed by 公斤; zero or
        // less shows "- -公斤" in grey.
        tvOrderWeight.text = if (order.weight > 0) {
            tvOrderWeight.setTextColor(context.resources.getColor(R.color.color_333333))
            "${NumberFormatter.formatAmount(order.weight.toDouble() / 1000)}公斤"
        } else {
            tvOrderWeight.setTextColor(context.resources.getColor(R.color.color_999999))
            "- -公斤"
        }

        // bindInsured clears builder again, so bindPayment must finish assigning tvOrderPayment
        // first, as it does here.
        bindPayment(order)

        bindInsured(order)
    }

}
