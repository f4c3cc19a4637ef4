/*
 * Payment outcome codes, each mapped to a string value from "0" to "3".
 */
package com.solrodor.knight.models

enum class PayResult(val value: String) {
    Unpaid("0"),
    Processing("1"),
    Failed("2"),
    Success("3")
}
