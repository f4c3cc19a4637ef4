/*
 * Shows an order's remaining-time line: a text whose content is filled in by the shared
 * OrderTimeNotifier singleton, a leading icon for booking deliveries and a due-soon image.
 * setOrder stores the order and draws it once. After that, while the view is attached to a window,
 * each notifier tick redraws it from the stored order. Text size and color come from XML
 * attributes, with defaults, and are applied once in init.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OvertimeNotifier as OrderTimeNotifier
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.util.DensityUtils

class OrderTimeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    private var order: Order? = null

    /**
     * The default of 16sp is held as whole pixels, since toInt truncates the applyDimension
     * result. An XML dimension may replace it below, and init then turns the field into sp.
     */
    private var textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16f, context.resources.displayMetrics).toInt()
    private var textColor = Color.parseColor("#333333")
    private var showCountdown = false

    init {
        View.inflate(context, R.layout.order_time_view, this)
        if (attrs != null) {
            // Attributes are read by index into the OrderTimeView styleable: index 1 as a pixel
            // dimension and index 0 as a color, each falling back to the defaults above. recycle
            // must come after the reads.
            val typedArray = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.OrderTimeView, defStyleAttr, 0)
            textSize = typedArray.getDimensionPixelSize(1, textSize)
            textColor = typedArray.getColor(0, textColor)
            typedArray.recycle()
        }
        // The size is in pixels here, the default 16sp included, and is turned into sp because the
        // TextView textSize setter takes sp.
        textSize = DensityUtils.px2sp(context, textSize)
        findViewById<TextView>(ResourceIds.ViewIds.orderLeftTimeText).textSize = textSize.toFloat()
        findViewById<TextView>(ResourceIds.ViewIds.orderLeftTimeText).setTextColor(textColor)
    }

    fun setOrder(order: Order, showCountdown: Boolean): OrderTimeView {
        // showCountdown is stored before refreshView runs because refreshView reads the field, not
        // the argument.
        this.showCountdown = showCountdown
        this.order = order
        refreshView(order)
        return this
    }

    private fun refreshView(order: Order) {
        findViewById<ImageView>(ResourceIds.ViewIds.orderTimeOutImg).visibility = if (OrderTimeHelper.isDueSoon(order)) View.VISIBLE else View.GONE
        if (order.delivery_type == DeliveryType.BookingSendOrder.value || order.delivery_type == DeliveryType.BookingFetchOrder.value) {
            findViewById<TextView>(ResourceIds.ViewIds.orderLeftTimeText).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_card_time_appoint, 0, 0, 0)
        } else {
            findViewById<TextView>(ResourceIds.ViewIds.orderLeftTimeText).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
        val orderTimeNotifier = OrderTimeNotifier.getInstance()
        orderTimeNotifier.bindOrderText(findViewById<TextView>(ResourceIds.ViewIds.orderLeftTimeText), order, order.delivery_type)

        if (showCountdown) {
            // This runs on every refresh, ticks included, so the notifier is asked again each time
            // with the same id and expected time.
            orderTimeNotifier.notifyOrderWillOvertime(context, order.order_id, order.expect_time)
        }
    }

    private val refreshListener = object : OrderTimeNotifier.Listener {
        override fun onTick() {
            order?.let {
                refreshView(it)
            }
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        OrderTimeNotifier.getInstance().addListener(refreshListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        OrderTimeNotifier.getInstance().removeListener(refreshListener)
    }

}
