/*
 * Result of an order callback: code, order status, message defaulting to empty.
 */
package com.solrodor.knight.bean

import com.solrodor.knight.order.display.OrderStatus

data class OrderCallBackModel(val code:Int, val state: OrderStatus, val message :String = "")
