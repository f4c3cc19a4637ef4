/*
 * A mutable, Serializable price summary that shares field names with PayModel; every amount
 * defaults to 0, while both status fields are nullable and must be passed.
 */
package com.solrodor.knight.models

import java.io.Serializable

data class PriceInfo(
        var total_price: Int = 0,    //总价
        var unpaid_money: Int = 0,    //未付金额
        var paid_amount: Int = 0, //已支付金额
        var old_delivery_price: Int = 0, //原来的运费
        var delivery_price_change: Int = 0, //运费差价
        var insured_price_change: Int = 0, //变动保险费用
        var pay_status: Int?,
        var delivery_pay_status: Int?

) : Serializable
