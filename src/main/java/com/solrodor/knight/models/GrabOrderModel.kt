/*
 * Pairs a nullable success string with nullable FailedInfo details.
 */
package com.solrodor.knight.models

data class GrabOrderModel(val success: String?,
                          val failed_info: FailedInfo?)
