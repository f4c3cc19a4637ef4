/*
 * Holds one mutable, nullable new_address string, which defaults to empty when omitted.
 */
package com.solrodor.knight.models

data class FixAddressModel(
  var new_address: String? = ""
)
