package com.solrodor.knight.models

/**
 * 配送方式
 */
enum class DeliveryType(val value: String) {
    /// 0 预约发单
    BookingSendOrder(value = "0"),

    /// 1 即时单
    RealTimeOrder(value = "1"),

    /// 2 限时送
    LimitTimeSendOrder(value = "2"),

    /// 3 预约单
    BookingFetchOrder(value = "3")
}
