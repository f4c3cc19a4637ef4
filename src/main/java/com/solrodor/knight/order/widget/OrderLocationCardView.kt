/*
 * Renders an order's pickup and delivery locations into an inflated card layout, and bindOrder
 * drives all of it. bindOrder first fills the order index and the route label, whose look and
 * click behaviour depend on the order status. It then picks one of two binders by order_style:
 * bindAddressInfo for BusinessType.JiSong orders shows the shop address, and bindNameInfo for
 * other orders shows the shop name. Both binders pass shop and user text through
 * maskSensitiveText, which hides the end of the text once an order is complete, cancelled or
 * reassigned. Each call sets visibility, drawables, names, listeners and labels again, so a card
 * can be rebound to a different order.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.BusinessType
import com.solrodor.knight.models.Order
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.util.NumberFormatter
import com.solrodor.knight.views.LabelLayout

class OrderLocationCardView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    init {
        // Inflates into this LinearLayout itself, so every findViewById below searches the
        // children of that layout.
        View.inflate(context, R.layout.item_order_location_card_view_layout, this)
    }

    /**
     * Binder for JiSong orders. The pickup line shows the masked shop address, the contact views
     * are bound once per side, and OrderDisplayHelper works out the pickup distance from the shop
     * coordinates.
     */
    private fun bindAddressInfo(order: Order, marketType: String) {
        findViewById<TextView>(ViewIds.tvFetchAddressName).apply {
            text = maskSensitiveText(order, order.shop_address)
        }
        findViewById<OrderContactTextView>(ViewIds.tvOrderFetchAddressDesc).bind(
            order,
            OrderContactTextView.ContactSide.Fetch,
            marketType
        )
        OrderDisplayHelper.showDistance(
            findViewById(ViewIds.tvOrderFetchDistance),
            order.shop_lat,
            order.shop_lng
        )

        findViewById<TextView>(ViewIds.tvSendName).apply {
            text = maskSensitiveText(order, order.user_address)
        }
        findViewById<OrderContactTextView>(ViewIds.tvOrderSendAddressDesc).bind(
            order,
            OrderContactTextView.ContactSide.Send,
            marketType
        )
        // total_distance is in metres. Values of 1000 or more are divided by 1000 and formatted,
        // so 1500 passes 1.5 to NumberFormatter.formatAmount and gets a km suffix, while 800 shows
        // as 800m.
        findViewById<TextView>(ViewIds.tvOrderSendDistance).text = if (order.total_distance >= 1000)
            "${NumberFormatter.formatAmount(order.total_distance.toDouble() / 1000)}km"
        else
            "${order.total_distance}m"
    }

    /**
     * Binder for every non-JiSong order. It follows bindAddressInfo, except that the pickup line
     * shows the masked shop name instead of the shop address.
     */
    private fun bindNameInfo(order: Order, marketType: String) {
        //取货地址名称
        findViewById<TextView>(ViewIds.tvFetchAddressName).apply {
            text = maskSensitiveText(order, order.shop_name)
        }
        findViewById<OrderContactTextView>(ViewIds.tvOrderFetchAddressDesc).bind(
            order,
            OrderContactTextView.ContactSide.Fetch,
            marketType
        )
        //送件地址
        findViewById<OrderContactTextView>(ViewIds.tvOrderSendAddressDesc).apply {
            text = order.user_address
        }

        OrderDisplayHelper.showDistance(
            findViewById(ViewIds.tvOrderFetchDistance),
            order.shop_lat,
            order.shop_lng
        )

        findViewById<TextView>(ViewIds.tvSendName).apply {
            text = maskSensitiveText(order, order.user_address)
        }
        findViewById<OrderContactTextView>(ViewIds.tvOrderSendAddressDesc).bind(
            order,
            OrderContactTextView.ContactSide.Send,
            marketType
        )
        // Uses the same metre-to-kilometre switch as bindAddressInfo, with exactly 1000 already
        // shown in km.
        findViewById<TextView>(ViewIds.tvOrderSendDistance).text = if (order.total_distance >= 1000)
            "${NumberFormatter.formatAmount(order.total_distance.toDouble() / 1000)}km"
        else
            "${order.total_distance}m"
    }

    /**
     * Masks only COMPLETE, CANCEL and REASSIGN orders; any other status returns the text
     * unchanged.
     */
    private fun maskSensitiveText(order: Order, text: String): String {
        return when (order.getOrderStatus()) {
            OrderStatus.COMPLETE, OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                // Text longer than 4 characters loses its last 4 and gets four stars, so "Room
                // 1203" becomes "Room ****". Text of 4 or fewer characters keeps only its first
                // character, so "Ab" becomes "A****".
                val start = if (text.length > 4) text.substring(0, text.length - 4)
                else text.take(1)
                "$start****"
            }
            else -> text
        }
    }

    fun bindOrder(order: Order, marketType: String) {
        OrderDisplayHelper.showOrderIndex(findViewById(ViewIds.tvOrderSource), order)
        // Visibility is reset before the status check because a view bound earlier to a finished
        // order would otherwise keep its distances hidden.
        findViewById<TextView>(ViewIds.tvOrderFetchDistance).setVisibility(VISIBLE)
        findViewById<TextView>(ViewIds.tvOrderSendDistance).setVisibility(VISIBLE)
        when (order.getOrderStatus()) {
            OrderStatus.COMPLETE, OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                findViewById<TextView>(ViewIds.tvOrderFetchDistance).setVisibility(INVISIBLE)
                findViewById<TextView>(ViewIds.tvOrderSendDistance).setVisibility(INVISIBLE)
                // Finished orders lose the route icon and show the total distance instead. They
                // also get a no-op listener that replaces any navigation listener left from a
                // previous bind.
                findViewById<TextView>(ViewIds.tvOrderRoute).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    0,
                    0,
                    0
                )
                OrderDisplayHelper.showTotalDistance(order, findViewById(ViewIds.tvOrderRoute))
                findViewById<TextView>(ViewIds.tvOrderRoute).setOnClickListener(NoOpClickListener)
            }
            else -> {
                findViewById<TextView>(ViewIds.tvOrderRoute).setCompoundDrawablesWithIntrinsicBounds(
                    0, 0, R.drawable.icon_card_route_small, 0
                )
                // Active orders show the route icon, and a tap opens map navigation for the order
                // captured here.
                findViewById<TextView>(ViewIds.tvOrderRoute).text = "路线"
                findViewById<TextView>(ViewIds.tvOrderRoute).setOnClickListener {
                    MapNavigationGaoDeActivity.start(this@OrderLocationCardView.context, order)
                }
            }
        }
        if (order.order_style == BusinessType.JiSong.value) {
            bindAddressInfo(order, marketType)
        } else bindNameInfo(order, marketType)
        // Labels are set last, from order.labs, for every order whichever binder ran.
        findViewById<LabelLayout>(ViewIds.labelLayout).setLabels(order.labs)
    }

    private object NoOpClickListener : OnClickListener {
        override fun onClick(v: View) = Unit
    }
}
