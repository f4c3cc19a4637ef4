/*
 * Two settlement types, each carrying its string code: online pay is "2" and month card is "3".
 */
package com.solrodor.knight.models

enum class SettlementType(val value: String) {
    OnLinePay("2"), MonthCardPay("3")
}
