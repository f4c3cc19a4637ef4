/*
 * Renders one home-page order card, either for a single order through setOrder or for a batch
 * through setOrders. Both paths fill the header with showOrderCard, rebuild the child cards in
 * orderLayout with addCardItem, and bind the operate buttons with a callback that reloads the
 * order list. showOrderInfo, showRushInfo and showSendInfo each leave one of three header sections
 * visible and hide the other two. The card is rebound in place, so the shared order field, builder
 * and clickSpan are reset or reassigned on every bind. Taps open the detail screen, the dialer or
 * map navigation, and most of them are recorded through StatUtils.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.ext.dispatchByStatus
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.PageType
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.TouchHitTester
import com.solrodor.knight.widget.HyperLinkClickSpan
import com.solrodor.knight.widget.SFCardView
import com.solrodor.util.DensityUtils

class OrderCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SFCardView(context, attrs, defStyleAttr) {
    /**
     * Reused by every showOrderInfo call, which clears its text and spans before rebuilding it
     * rather than allocating a new one.
     */
    private val builder by lazy { SpannableStringBuilder() }
    /**
     * One span instance for the contact label. showOrderInfo replaces its callback on each bind,
     * so a tap dials the phone of the order bound most recently.
     */
    private val clickSpan by lazy {
        HyperLinkClickSpan(
            resources.getString(R.string.order_phone_contact),
            "#F94C09"
        )
    }
    /**
     * Header order. setOrder sets it directly, and setOrders sets it to the entry with the
     * smallest expect_time. It is null until one of them runs.
     */
    private var order: Order? = null

    /**
     * Inflates the layout into this view, so every findViewById below searches that inflated tree.
     */
    init {
        View.inflate(context, R.layout.order_item_card_layout, this)
    }

    /**
     * Records one stat event for ACCEPTED, ARRIVED or FETCHED before detail is opened. Any other
     * status records nothing.
     */
    private fun reportStatusClick(order: Order) {
        when (order.getOrderStatus()) {
            OrderStatus.ACCEPTED -> StatUtils.recordEvent(context, "hp.jiedan.cardtodetil click")
            OrderStatus.ARRIVED ->
                StatUtils.recordEvent(context, "hp.daodian.cardtodetil click")

            OrderStatus.FETCHED -> StatUtils.recordEvent(context, "hp.quhuo.cardtodetil click")
            else -> {}
        }
    }

    /**
     * orderIds is empty for a single order. setOrders passes its comma-joined id list, so the
     * address tap in showOrderInfo opens detail with the whole batch.
     */
    private fun showOrderCard(order: Order, orderIds: String = "") {
        // dispatchByStatus chooses block1 or block2 from the order's status, and block1 then
        // splits on order_style.
        order.dispatchByStatus(block1 = {
            // order_style 2 shows the rush (grab) layout
            if (order.order_style != 2) {
                showOrderInfo(order, orderIds)
            } else {
                showRushInfo(order)
            }
        }, block2 = {
            showSendInfo(order)
        })
    }

    /**
     * Shows the info section and hides the send and rush sections, because an earlier bind may
     * have left one of them visible.
     */
    private fun showOrderInfo(order: Order, orderIds: String) {
        val orderInfoLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderInfoLayout)
        orderInfoLayout.visibility = VISIBLE
        val orderSendLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderSendLayout)
        orderSendLayout.visibility = GONE
        val orderRushLayout =
            findViewById<LinearLayout>(ResourceIds.ViewIds.orderFetchInfoLayout)
        orderRushLayout.visibility = GONE
        val orderIconImg = findViewById<ImageView>(ResourceIds.ViewIds.orderIconImg)
        orderIconImg.setImageResource(R.drawable.icon_order_get_big)
        val orderShopNameText = findViewById<TextView>(ResourceIds.ViewIds.orderShopNameText)
        orderShopNameText.text = order.shop_name
        // Both resets are needed because the builder is shared. Leftover text or spans from the
        // previous order would otherwise shift the ranges set below.
        builder.clear()
        builder.clearSpans()
        builder
            .append(order.shop_address)
            .append(" ")
            .append(resources.getString(R.string.order_phone_contact))
            .append(" ")
        // A new span per bind turns the address text itself into a link to this order's detail
        // screen.
        val span = HyperLinkClickSpan(order.shop_address, "#666666")
        span.setCallback {
            reportStatusClick(order)
            NewOrderDetailActivity.start(
                context,
                order.order_id,
                orderIds
            )
        }
        // The address span covers [0, address length). With the 8-character address "No. 8 Rd" it
        // spans indices 0 to 8.
        builder.setSpan(span, 0, order.shop_address.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        clickSpan.setCallback {
            val intent =
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + order.shop_phone)
                )
            context.startActivity(intent)
        }
        // The contact span runs from the end of the address to the current end, so it also covers
        // the spaces on both sides of the label. With an 8-character address and a 4-character
        // label the builder is 14 long, and the span covers 8 to 14.
        builder.setSpan(
            clickSpan,
            order.shop_address.length,
            builder.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // This space is appended after the spans are set, and SPAN_INCLUSIVE_EXCLUSIVE does not
        // grow at its end, so the trailing space stays outside the contact link.
        builder.append(" ")
        val orderShopAddressText = findViewById<TextView>(ResourceIds.ViewIds.orderShopAddressText)
        // LinkMovementMethod routes taps on the text to its clickable spans. Without it, neither
        // span would respond.
        orderShopAddressText.movementMethod = LinkMovementMethod.getInstance()
        orderShopAddressText.text = builder
        val orderDistanceText = findViewById<TextView>(ResourceIds.ViewIds.orderDistanceText)
        OrderDisplayHelper.showDistance(orderDistanceText, order.shop_lat, order.shop_lng)

        // 20dp is converted to pixels and passed for three of the four expansion values, with 0
        // for the other, to enlarge the hit area of the small distance label.
        val touchExpand = DensityUtils.dpToPx(context, 20f)
        val orderDistanceTextView =
            findViewById<TextView>(ResourceIds.ViewIds.orderDistanceText)
        TouchHitTester.expandTouchArea(orderDistanceTextView, touchExpand, touchExpand, 0, touchExpand)

        // A tap on the distance label records the shop-navigation event and opens map navigation
        // for this order.
        findViewById<TextView>(ResourceIds.ViewIds.orderDistanceText).setOnClickListener {
            StatUtils.recordEvent(context, "mainpg.shopnav click")
            MapNavigationGaoDeActivity.start(context, order)
        }
    }

    /**
     * Rush layout. The address here is plain text, and a separate call button dials the shop
     * instead of a span.
     */
    private fun showRushInfo(order: Order) {
        val orderInfoLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderInfoLayout)
        orderInfoLayout.visibility = GONE
        val orderSendLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderSendLayout)
        orderSendLayout.visibility = GONE
        val orderRushLayout =
            findViewById<LinearLayout>(ResourceIds.ViewIds.orderFetchInfoLayout)
        orderRushLayout.visibility = VISIBLE
        val orderRushIconImg = findViewById<ImageView>(ResourceIds.ViewIds.orderRushIconImg)
        orderRushIconImg.setImageResource(R.drawable.icon_order_get_big)
        val orderRushAddressText =
            findViewById<TextView>(ResourceIds.ViewIds.orderRushAddressText)
        orderRushAddressText.text = order.shop_address
        // center icon and address vertically only when the address fits on one line
        findViewById<TextView>(ResourceIds.ViewIds.orderRushAddressText).post {
            // post defers this check until after layout, when lineCount reflects the wrapped text.
            // Read earlier, it would still be 0.
            val iconLp =
                findViewById<ImageView>(ResourceIds.ViewIds.orderRushIconImg).layoutParams as RelativeLayout.LayoutParams
            val textLp =
                findViewById<TextView>(ResourceIds.ViewIds.orderRushAddressText).layoutParams as RelativeLayout.LayoutParams
            if (findViewById<TextView>(ResourceIds.ViewIds.orderRushAddressText).lineCount > 1) {
                // addRule with subject 0 removes CENTER_VERTICAL, so a multi-line address and its
                // icon align by their other rules.
                iconLp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                textLp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            } else {
                iconLp.addRule(RelativeLayout.CENTER_VERTICAL)
                textLp.addRule(RelativeLayout.CENTER_VERTICAL)
            }
            // Reassigning layoutParams requests a new layout, so the changed rules take effect.
            findViewById<ImageView>(ResourceIds.ViewIds.orderRushIconImg).layoutParams = iconLp
            findViewById<TextView>(ResourceIds.ViewIds.orderRushAddressText).layoutParams =
                textLp
        }
        // Shows a shortened name and a masked phone separated by a space. The dial button below
        // still uses the full shop_phone.
        findViewById<TextView>(ResourceIds.ViewIds.orderRushUserText).text =
            OrderDisplayHelper.shortenName(order.shop_name) + " " + OrderDisplayHelper.maskPhone(
                order.shop_phone
            )
        val touchExpand = DensityUtils.dpToPx(context, 20f)
        val orderRushCallImgView =
            findViewById<ImageView>(ResourceIds.ViewIds.orderRushCallImg)
        TouchHitTester.expandTouchArea(orderRushCallImgView, touchExpand, touchExpand, 0, touchExpand)
        findViewById<ImageView>(ResourceIds.ViewIds.orderRushCallImg).setOnClickListener {
            StatUtils.recordEvent(context, "mainpg.usertel click")
            val intent =
                Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + order.shop_phone)
                )
            context.startActivity(intent)
        }
        val orderRushDistanceText =
            findViewById<TextView>(ResourceIds.ViewIds.orderRushDistanceText)
        OrderDisplayHelper.showDistance(orderRushDistanceText, order.shop_lat, order.shop_lng)
        val orderRushDistanceTextView =
            findViewById<TextView>(ResourceIds.ViewIds.orderRushDistanceText)
        TouchHitTester.expandTouchArea(orderRushDistanceTextView, touchExpand, touchExpand, 0, touchExpand)
        findViewById<TextView>(ResourceIds.ViewIds.orderRushDistanceText).setOnClickListener {
            StatUtils.recordEvent(context, "mainpg.shopnav click")
            MapNavigationGaoDeActivity.start(context, order)
        }
    }

    /**
     * Send layout. It uses the user's address and coordinates instead of the shop's, and records
     * the navigation tap as a user-side event.
     */
    private fun showSendInfo(order: Order) {
        val orderInfoLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderInfoLayout)
        orderInfoLayout.visibility = GONE
        val orderSendLayout = findViewById<RelativeLayout>(ResourceIds.ViewIds.orderSendLayout)
        orderSendLayout.visibility = VISIBLE
        val orderRushLayout =
            findViewById<LinearLayout>(ResourceIds.ViewIds.orderFetchInfoLayout)
        orderRushLayout.visibility = GONE
        val orderSendIconImg = findViewById<ImageView>(ResourceIds.ViewIds.orderSendIconImg)
        orderSendIconImg.setImageResource(R.drawable.icon_order_send_big)
        val orderSendAddressText =
            findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText)
        orderSendAddressText.text = order.user_address
        // center icon and address vertically only when the address fits on one line
        findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText).post {
            // Same deferred single-line check as in showRushInfo, applied to the send icon and
            // address.
            val iconLp =
                findViewById<ImageView>(ResourceIds.ViewIds.orderSendIconImg).layoutParams as RelativeLayout.LayoutParams
            val textLp =
                findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText).layoutParams as RelativeLayout.LayoutParams
            if (findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText).lineCount > 1) {
                iconLp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                textLp.addRule(RelativeLayout.CENTER_VERTICAL, 0);
            } else {
                iconLp.addRule(RelativeLayout.CENTER_VERTICAL)
                textLp.addRule(RelativeLayout.CENTER_VERTICAL)
            }
            findViewById<ImageView>(ResourceIds.ViewIds.orderSendIconImg).layoutParams = iconLp
            findViewById<TextView>(ResourceIds.ViewIds.orderSendAddressText).layoutParams = textLp
        }
        val orderSendDistanceTextView =
            findViewById<TextView>(ResourceIds.ViewIds.orderSendDistanceText)
        OrderDisplayHelper.showDistance(orderSendDistanceTextView, order.user_lat, order.user_lng)
        val touchExpand = DensityUtils.dpToPx(context, 20f)
        val orderSendDistanceTextViewtouch =
            findViewById<TextView>(ResourceIds.ViewIds.orderSendDistanceText)
        TouchHitTester.expandTouchArea(orderSendDistanceTextViewtouch, touchExpand, touchExpand, 0, touchExpand)
        findViewById<TextView>(ResourceIds.ViewIds.orderSendDistanceText).setOnClickListener {
            StatUtils.recordEvent(context, "mainpg.usernav click")
            MapNavigationGaoDeActivity.start(context, order)
        }
    }

    /**
     * Appends one child card to orderLayout. block1 builds a fetch card that gets the batch flag,
     * arrived flag and id list, and block2 builds a send card that gets only the order. Both have
     * a 15dp corner radius and a 5dp bottom margin, and each card is added to the layout before
     * bindOrder is called.
     */
    private fun addCardItem(
        order: Order,
        isBatch: Boolean,
        isArrived: Boolean,
        orderIds: String = ""
    ) {
        order.dispatchByStatus(block1 = {
            val item = OrderFetchCard(context)
            item.setRadius(DensityUtils.dpToPx(context, 15f).toFloat())
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.bottomMargin = DensityUtils.dpToPx(context, 5F)
            findViewById<LinearLayout>(ResourceIds.ViewIds.orderLayout).addView(item, lp)
            item.bindOrder(order, isBatch, isArrived, orderIds)
        }, block2 = {
            val item = OrderSendCardView(context)
            item.setRadius(DensityUtils.dpToPx(context, 15f).toFloat())
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.bottomMargin = DensityUtils.dpToPx(context, 5F)
            findViewById<LinearLayout>(ResourceIds.ViewIds.orderLayout).addView(item, lp)
            item.bindOrder(order)
        })
    }

    /**
     * Binds a single order. Every section is rebuilt, orderLayout is emptied before its one child
     * is added, and the card's click listener is replaced.
     */
    fun setOrder(order: Order) {
        this.order = order
        findViewById<OrderTimeView>(ResourceIds.ViewIds.orderTimeView).setOrder(order, true)
        // Hidden for FETCHED and ARRIVED_USER and visible otherwise. The text is filled below in
        // both cases.
        findViewById<TextView>(ResourceIds.ViewIds.orderGetSendDistanceText).visibility =
            if (order.order_status == OrderStatus.FETCHED.code || order.order_status == OrderStatus.ARRIVED_USER.code) GONE else VISIBLE
        OrderDisplayHelper.showTotalDistanceWithUnit(
            order,
            findViewById<TextView>(ResourceIds.ViewIds.orderGetSendDistanceText)
        )
        showOrderCard(order)
        // Without removeAllViews, child cards from an earlier bind would stay next to the new one.
        findViewById<LinearLayout>(ResourceIds.ViewIds.orderLayout).removeAllViews()
        addCardItem(order, false, false)
        // Single mode binds with batch set to false and OrderUpdateCallback, which reloads the
        // order list after an operation.
        findViewById<OrderOperateBtnView>(ResourceIds.ViewIds.orderOperateBtnView).bindOrder(
            order,
            false,
            PageType.Home,
            refresh = OrderUpdateCallback
        )

        // A tap anywhere on the card body records the status event and opens detail for this order
        // alone.
        setOnClickListener {
            reportStatusClick(order)
            NewOrderDetailActivity.start(context, order.order_id)
        }
    }

    /**
     * Binds a batch into one card. The header follows the earliest order, orderLayout gets one
     * child per order, and the card body ignores taps.
     */
    fun setOrders(orders: List<Order>) {
        // the card header shows the order with the earliest expected time
        var mRequestInterval = Long.MAX_VALUE
        for (i in orders.indices) {
            val order = orders[i]
            // Strict less-than keeps the first of several equal expect_time values. For times 50,
            // 30, 30, the second order is picked.
            if (order.expect_time < mRequestInterval) {
                mRequestInterval = order.expect_time
                this.order = order
            }
        }
        // Always visible in batch mode, and overwritten with a fixed label followed by
        // orders.size.
        findViewById<TextView>(ResourceIds.ViewIds.orderGetSendDistanceText).visibility = VISIBLE
        findViewById<TextView>(ResourceIds.ViewIds.orderGetSendDistanceText).text =
            "待取货 " + orders.size + "单"
        findViewById<LinearLayout>(ResourceIds.ViewIds.orderLayout).removeAllViews()
        var orderId = ""
        // Each id is followed by a comma, so ids 11 and 12 give "11,12,". The same string goes to
        // the header and to every fetch card.
        for (data in orders) {
            orderId += data.order_id + ","
        }
        // The header is bound only while this.order is non-null.
        if (this.order != null) {
            findViewById<OrderTimeView>(ResourceIds.ViewIds.orderTimeView).setOrder(
                this.order!!,
                true
            )
            showOrderCard(this.order!!, orderId)
        }
        for (data in orders) {
            // isArrived is judged from each order's own status, not from the header order's
            // status.
            addCardItem(data, true, data.order_status == OrderStatus.ARRIVED.code, orderId)
        }
        // The operate buttons bind to the first order in the list, which need not be the header
        // order, with batch set to true and OrderListUpdateCallback.
        findViewById<OrderOperateBtnView>(ResourceIds.ViewIds.orderOperateBtnView).bindOrder(
            orders[0],
            true,
            PageType.Home,
            refresh = OrderListUpdateCallback
        )

        // Replaces any whole-card listener left by setOrder with one that does nothing. The card
        // stays clickable, but a tap on its body no longer opens detail.
        setOnClickListener(EmptyClickListener)
    }
}
