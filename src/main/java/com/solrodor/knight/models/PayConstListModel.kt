/*
 * Holds product type and settlement type lists, which are both nullable and default to null.
 */
package com.solrodor.knight.models

data class PayConstListModel(val product_type_list: ArrayList<ProductTypeModel>? = null, val settlement_type_list: ArrayList<SettlementTypeModel>? = null)
