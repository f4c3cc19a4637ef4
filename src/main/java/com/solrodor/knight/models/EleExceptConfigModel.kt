/*
 * Holds two nullable EleExcItemData lists, one for shop exceptions, one for users.
 */
package com.solrodor.knight.models

import java.util.ArrayList

data class EleExceptConfigModel(
  val shop_exception_list: ArrayList<EleExcItemData>?,
  val user_exception_list: ArrayList<EleExcItemData>?
)
