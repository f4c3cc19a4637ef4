package com.solrodor.knight.order.task

import com.solrodor.knight.models.RequestParamBase

/**
 * Only order_id, order_status and weight are required. Every other field defaults to null, so
 * callers fill in just what they have. Weight and coordinates are strings.
 */
data class PickupOrderParam(
    val order_id:String,    //"order_id": "订单id",
    val order_status:String,    //"order_status": "订单状态",
    val weight:String,    //"weight": "称后重量",
    val unpaid_money:String? = null,    //"unpaid_money": "余额",
    val customer_code:String? = null,    //"customer_code": "客户号",
    val company_name:String? = null,    //"company_name": "公司名称",
    val declared_value:String? = null,    //"declared_value": "申明价值",
    val goods_type:String? = null,    //"goods_type": "物品类型",

    val sf_bill_id:String? = null,    //"sf_bill_id": "运单号",
    val pic_urls:String? = null,    //"pic_urls": "称重图片列表，逗号连接",
    val settlement_type:String? = null,    //结算方式
    val user_address:String? = null,
    val user_lat:String? = null,
    val user_lng:String? = null) : RequestParamBase()
