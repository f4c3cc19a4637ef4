package com.solrodor.knight.bean

/**
 * Navigation target. state 1 is the customer, state 2 the shop.
 */
class MapNavigationBean {
    var state: Int = 0
    var name: String? = null
    var address: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
