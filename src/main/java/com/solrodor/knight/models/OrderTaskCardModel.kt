/*
 * Groups a mutable list of orders under a nullable task name.
 */
package com.solrodor.knight.models

class OrderTaskCardModel {
    var taskName: String? = ""
    var orders: MutableList<Order> = ArrayList<Order>()

}
