/*
 * Holds a goods category's name, type code and integer declared-value upper limit.
 */
package com.solrodor.knight.models

data class InsuredGoodsCategory(val name: String, val goods_type: String, val declared_value_uplimit: Int) : SelectModel()
