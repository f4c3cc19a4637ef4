/*
 * Groups a key and value string with a nullable list of EleExcItem entries.
 */
package com.solrodor.knight.models

import java.util.ArrayList

data class EleExcItemData(
  val key: String,
  val value: String,
  val items: ArrayList<EleExcItem>?
)
