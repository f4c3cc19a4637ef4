/*
 * Holds one order's payment breakdown: totals, paid and unpaid amounts, delivery price and
 * distance changes, insured price data and two token strings; it is Serializable so it can be
 * passed as a whole.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class PayModel(
    val total_price: Int = 0, // 订单总价
    val pay_status: Int? = PayState.Unpaid.value, // 支付状态
    val paid_amount: Int = 0, // 已付金额
    val unpaid_money: Int = 0, // 未付金额
    val insured_price_change: Int?, // 保价费用变动
    val insured_price: Int?, // 保价金额
    val declared_value_uplimit: Int?, // 申报价值上限
    val try_token: String,
    val patch: String,
    val old_delivery_price: Int, // 原运费
    val delivery_pay_status: Int = PayState.Unpaid.value, // 运费支付状态
    val new_delivery_price: Int, // 新运费
    val delivery_price_change: Int, // 运费变动
    val total_distance_meter_change: Int, // 总距离变更
    val need_pay_additional: Int = 0, // 是否需要补款
): Serializable
