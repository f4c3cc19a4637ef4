/*
 * Holds a payment URL with the id of its payment result.
 */
package com.solrodor.knight.models

data class GetOnePayUrlModel(
    val pay_url: String,
    val pay_result_id: String
)
