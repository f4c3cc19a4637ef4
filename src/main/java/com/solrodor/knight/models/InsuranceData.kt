/*
 * Immutable insurance record; all four fields are required and cannot be null.
 */
package com.solrodor.knight.models

data class InsuranceData(
    val insurance_id: String,
    val pay_completion: Int,
    val create_time: String,
    val payfinish_time: String
)
