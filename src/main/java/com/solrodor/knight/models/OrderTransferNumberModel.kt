/*
 * Carries two integer counts, number and unuse_number, with no range checks.
 */
package com.solrodor.knight.models

data class OrderTransferNumberModel(var number: Int, var unuse_number: Int)
