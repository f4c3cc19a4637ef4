/*
 * Payment states kept as Int codes: Default is -1, the others run from 1 to 3.
 */
package com.solrodor.knight.models

/** 支付状态 */
enum class PayState(val value: Int) {
    Default(-1),
    Unpaid(1),
    Paid(2),
    PartPaid(3)
}
