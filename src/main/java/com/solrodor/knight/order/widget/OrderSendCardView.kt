/*
 * Binds one order into a clickable delivery card showing the customer's shortened name and masked
 * phone, the order index, the payment method and an optional note. Tapping the call icon logs a
 * stat event and dials the customer through CallHelper. Tapping anywhere else on the card opens
 * the order detail screen. Both listeners are set again on each bindOrder call, so they use the
 * order bound most recently.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.widget.SFCardView

class OrderSendCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SFCardView(context, attrs, defStyleAttr) {
    init {
        View.inflate(context, R.layout.order_item_send_layout, this)
    }

    fun bindOrder(order: Order) {
        findViewById<TextView>(ViewIds.sendUserText).text =
            "${OrderDisplayHelper.shortenName(order.user_name)} " + OrderDisplayHelper.maskPhone(order.user_phone)

        OrderDisplayHelper.showOrderIndex(findViewById(ViewIds.orderSourceText), order)
        OrderDisplayHelper.showPaymentMethod(findViewById(ViewIds.orderWillPayText), order)

        findViewById<ImageView>(ViewIds.sendUserCallImg).setOnClickListener {
            StatUtils.recordEvent(context, "mainpg.usertel click")
            // The call path needs the view's context to be a BaseActivity, because the cast throws
            // for any other context.
            val activity = context as BaseActivity<*>
            CallHelper.call(
                activity,
                order.order_id,
                order.user_phone,
                "javaClass"
            )
        }

        setOnClickListener {
            NewOrderDetailActivity.Launcher.launch(context, order.order_id)
        }

        findViewById<LinearLayout>(ViewIds.orderNoteLayout).apply {
            // The note row shows only for a non-empty remark and is GONE otherwise, so an empty or
            // null remark leaves no gap. The note text is written only when the row is shown.
            val show = !TextUtils.isEmpty(order.remark)
            if (show) {
                this@OrderSendCardView.findViewById<TextView>(ViewIds.orderNoteText).text = order.remark
            }
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}
