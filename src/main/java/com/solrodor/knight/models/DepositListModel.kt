/*
 * Wraps a list of DepositData records under the detaillist field.
 */
package com.solrodor.knight.models

data class DepositListModel(
    val detaillist: List<DepositData>
)
