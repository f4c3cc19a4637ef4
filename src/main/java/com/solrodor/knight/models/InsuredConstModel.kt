/*
 * Holds a mutable list of goods categories plus an Int field that defaults to zero.
 */
package com.solrodor.knight.models

data class InsuredConstModel(
    val goods_list:ArrayList<InsuredGoodsCategory>,
    val show_insured_h5_url: Int = 0
)
