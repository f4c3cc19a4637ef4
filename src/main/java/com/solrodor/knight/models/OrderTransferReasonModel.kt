/*
 * A single key and value string pair, which OrderTransferModel lists as a transfer reason.
 */
package com.solrodor.knight.models

data class OrderTransferReasonModel(var key: String, var value: String)
