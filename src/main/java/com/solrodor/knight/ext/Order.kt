/*
 * Maps raw order fields to enums and routes work by delivery stage. getOrderStatus turns the
 * numeric order_status into OrderStatus, falling back to WAITING. dispatchByStatus groups statuses
 * into three stages and runs the matching callback. The on* and is* helpers build on it by passing
 * one callback or by setting a flag. applyPayModel writes a PayModel's payment fields into
 * price_info, and the pay and delivery getters turn small integer or string codes into enums, each
 * with a default case.
 */
package com.solrodor.knight.ext

import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OriginalPayState
import com.solrodor.knight.models.PayMethodEnum
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.models.PayState
import com.solrodor.knight.order.display.OrderStatus

/**
 * 映射订单状态
 * @return OrderStatus
 */
fun Order.getOrderStatus() = when (this.order_status) {
    // Unknown codes fall to WAITING, so dispatchByStatus treats them as pending-or-waiting.
    OrderStatus.PENDING.code -> OrderStatus.PENDING
    OrderStatus.WAITING.code -> OrderStatus.WAITING
    OrderStatus.ACCEPTED.code -> OrderStatus.ACCEPTED
    OrderStatus.ARRIVED.code -> OrderStatus.ARRIVED
    OrderStatus.FETCHED.code -> OrderStatus.FETCHED
    OrderStatus.ARRIVED_USER.code -> OrderStatus.ARRIVED_USER
    OrderStatus.COMPLETE.code -> OrderStatus.COMPLETE
    OrderStatus.SUSPENDED.code -> OrderStatus.SUSPENDED
    OrderStatus.CANCEL.code -> OrderStatus.CANCEL
    OrderStatus.REASSIGN.code -> OrderStatus.REASSIGN
    else -> OrderStatus.WAITING
}

/**
 * Overwrites price_info in place; a null insured_price_change becomes 0, while the other fields
 * are assigned as given.
 */
fun Order.applyPayModel(model: PayModel) {
    this.price_info.paid_amount = model.paid_amount
    this.price_info.pay_status = model.pay_status
    this.price_info.total_price = model.total_price
    this.price_info.insured_price_change = model.insured_price_change ?: 0
    this.price_info.delivery_pay_status = model.delivery_pay_status
    this.price_info.delivery_price_change = model.delivery_price_change
    this.price_info.unpaid_money = model.unpaid_money
    this.price_info.old_delivery_price = model.old_delivery_price
}

fun Order.dispatchByStatus(
    onPendingOrWaiting: (() -> Unit)? = null,
    onAcceptedOrArrived: (() -> Unit)? = null,
    onFetchedOrArrivedUser: (() -> Unit)? = null
) {
    // COMPLETE, SUSPENDED, CANCEL and REASSIGN reach the else branch, so no callback runs for
    // them.
    when (this.getOrderStatus()) {
        OrderStatus.PENDING,
        OrderStatus.WAITING -> onPendingOrWaiting?.invoke()

        OrderStatus.ACCEPTED,
        OrderStatus.ARRIVED -> onAcceptedOrArrived?.invoke()

        OrderStatus.FETCHED,
        OrderStatus.ARRIVED_USER -> onFetchedOrArrivedUser?.invoke()

        else -> {}
    }
}

/**
 * Two-way form: block1 runs before pickup (pending to arrived at shop), block2 after it (fetched,
 * arrived at user).
 */
fun Order.dispatchByStatus(block1: () -> Unit, block2: () -> Unit) = dispatchByStatus(block1, block1, block2)

/**
 * Each passes one named argument, so action runs only in its own stage and the other stages do
 * nothing.
 */
fun Order.onPendingOrWaitingOrder(action: () -> Unit) = this.dispatchByStatus(onPendingOrWaiting = action)
fun Order.onAcceptedOrArrivedOrder(action: () -> Unit) = this.dispatchByStatus(onAcceptedOrArrived = action)
fun Order.onFetchedOrArrivedUser(action: () -> Unit) = this.dispatchByStatus(onFetchedOrArrivedUser = action)

/**
 * A missing photo count reads as 0.
 */
fun Order.getPickupPicCount() = this.pickup_pic_num ?: 0

fun Order.getDeliveredPicCount() = this.delivered_pic_num ?: 0

/**
 * Codes 2 and 3 select collect and send pay; any other code falls back to online pay.
 */
fun Order.getPayMethod(): PayMethodEnum {
    return when (this.payment_method) {
        2 -> PayMethodEnum.CollectPay
        3 -> PayMethodEnum.SendPay
        else -> PayMethodEnum.OnLinePay
    }
}

/**
 * The flag is already set when this returns, because dispatchByStatus invokes the callback before
 * it returns.
 */
fun Order.isPendingOrWaiting(): Boolean {
    var result = false
    this.onPendingOrWaitingOrder { result = true }
    return result
}

fun Order.isAcceptedOrArrived(): Boolean {
    var result = false
    this.onAcceptedOrArrivedOrder { result = true }
    return result
}

/** Property forms of the three checks above, as most callers read them. */
val Order.isPendingOrWaiting: Boolean @JvmName("isPendingOrWaitingProp") get() = isPendingOrWaiting()
val Order.isAcceptedOrArrived: Boolean @JvmName("isAcceptedOrArrivedProp") get() = isAcceptedOrArrived()
val Order.isFetchedOrArrivedUser: Boolean @JvmName("isFetchedOrArrivedUserProp") get() = isFetchedOrArrivedUser()

/**
 * Same flag pattern, for the stages after pickup.
 */
fun Order.isFetchedOrArrivedUser(): Boolean {
    var result = false
    this.onFetchedOrArrivedUser { result = true }
    return result
}

/**
 * Delivery pay status 1 is unpaid and 2 is paid; any other value gives Default.
 */
fun Order.getDeliveryPayState(): OriginalPayState {
    return when (this.price_info.delivery_pay_status) {
        1 -> OriginalPayState.UnPaid
        2 -> OriginalPayState.Paid
        else -> OriginalPayState.Default
    }
}

/**
 * Code 3 marks partial payment; values outside 1 to 3 give Default.
 */
fun Order.getPayState(): PayState {
    return when (this.price_info.pay_status) {
        1 -> PayState.Unpaid
        2 -> PayState.Paid
        3 -> PayState.PartPaid
        else -> PayState.Default
    }
}

/**
 * Codes other than "0", "2" and "3", such as "1", map to RealTimeOrder.
 */
fun Order.getDeliveryType(): DeliveryType {
    return when (this.delivery_type) {
        "0" -> DeliveryType.BookingSendOrder
        "2" -> DeliveryType.LimitTimeSendOrder
        "3" -> DeliveryType.BookingFetchOrder
        else -> DeliveryType.RealTimeOrder
    }
}

/** Plain-call forms, e.g. getOrderStatus(order), as several screens write them. */
@JvmName("orderStatusOf") fun getOrderStatus(order: Order) = order.getOrderStatus()
/**
 * The renames keep these top-level functions from clashing on the JVM with the same-named
 * extension functions, which also take a single Order.
 */
@JvmName("payMethodOf") fun getPayMethod(order: Order) = order.getPayMethod()
@JvmName("pickupPicCountOf") fun getPickupPicCount(order: Order) = order.getPickupPicCount()
@JvmName("deliveredPicCountOf") fun getDeliveredPicCount(order: Order) = order.getDeliveredPicCount()
