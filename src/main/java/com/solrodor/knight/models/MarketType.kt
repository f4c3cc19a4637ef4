/*
 * Maps the two order-taking market modes to the integer codes 1 and 2.
 */
package com.solrodor.knight.models

enum class MarketType(val value: Int) {
    Accept(1),//接单
    Grab(2)//抢单
}
