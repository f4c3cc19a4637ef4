/*
 * Assigns the integer codes 1 to 3 to three payment methods.
 */
package com.solrodor.knight.models

enum class PayMethodEnum(val value: Int) {
    OnLinePay(1),
    CollectPay(2),
    SendPay(3)
}
