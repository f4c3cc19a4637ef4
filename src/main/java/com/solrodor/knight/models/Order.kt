/*
 * Holds one delivery order for the rider app as a single immutable-by-default record, with its
 * shop and customer contacts and coordinates, the amounts, times, status, goods and nested detail
 * objects. Property names follow the snake_case keys of the JSON it is read from; the two
 * camelCase properties get their keys from the Gson @SerializedName annotation instead.
 * Implementing Serializable lets an order be written as one Java-serialized object, which also
 * needs every nested model type to be serializable. The properties declared var, such as the
 * waybill number, customer address and coordinates, weight, code-check flags, photo count,
 * picUrls, payModel and reward_info, are the ones that can be changed on an order already built.
 */
package com.solrodor.knight.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The default values take effect only when the constructor is called from Kotlin with those
 * arguments left out. Non-null properties without defaults, such as shop_name, insured_info and
 * price_info, must be given, while the nullable ones can stand for absent data. Because it is a
 * data class, equality and copy() cover every constructor property, including the untyped tag.
 */
data class Order (

    /** 订单id  */
    val order_id: String,
    /** 接单状态  */
    val order_status: Int,
    // 顺丰运单号
    var sf_bill_id: String = "",
    // 订单来源
    val source_name: String = "",
    val order_index: String = "",

    /** 配送类型 */
    val delivery_type: String? = "",
    // 支付方式
    val pay_type: String = "",
    // 期望送到时间
    val expect_time: Long = 0,
    /** 完成时间  */
    val finish_time: Long?,
    /** 需支付商户金额 */
    val pay_shop_amount: String? = "0",
    /** 骑士送达应收款  */
    val get_user_amount: String? = "0",
    /** 备注  */
    val remark: String?,
    /** 发票  */
    val invoice_title: String?,
    /** 送达通知  */
    val notice_user_time: String?,
    /** 店铺名称  */
    val shop_name: String,
    /** 店铺地址  */
    val shop_address: String,
    /** 店铺电话  */
    val shop_phone: String,
    /** 店家id  */
    val shop_id: String,
    /** 店铺经度  */
    val shop_lng: Double,
    /** 店铺纬度  */
    val shop_lat: Double,
    /** 用户姓名  */
    val user_name: String,
    /** 用户地址 */
    var user_address: String,
    /** 用户电话  */
    val user_phone: String,
    /** 用户经度  */
    var user_lng: Double,
    /** 用户纬度  */
    var user_lat: Double,
    /** 骑士取消订单  */
    val rider_can_cancel: String?,
    /** 已送达图片张数 */
    val delivered_pic_num: Int?,

    var pickup_pic_num: Int?,
    // 转单信息
    @SerializedName("transfer_order_info")
    val transferInfo: TansferOrderInfoModel?,
    // 是否可以请求转单
    @SerializedName("is_can_transfer")
    val isCanTransfer: String?,
    val is_ele_exception: String?,
    val old_user_address: String?,
    val old_user_lat: String?,
    val old_user_lng: String?,
    val old_shop_address: String?,
    val old_shop_lat: String?,
    val old_shop_lng: String?,
    /** 计算配送费时间 */
    val assessment_time: Long?,
    val redistribute_time: Long?,
    /** 保价金额 */
    val insured_price: Int,
    /** 配送费 */
    val delivery_price: Int,
    /** 包裹重量 */
    var weight: Int,
    /** 下单时间 */
    val order_time: Long?,

    /** 商品描述  */
    val dish_info: List<ProductInfoModel>?,
    /** 订单状态描述  */
    val feed_back: ArrayList<OrderStateInfoModel>?,
    /** 商品标签  */
    val labs: List<LabelModel>?,


    val trade_status: String?,

    // 商品类型
    val product_type: String?,
    // 商品类型名称
    val product_type_name: String? = "",

    // 是否显示取货窗口
    val is_can_show_pickup_window: Int?,
    // 是否要求验证码
    var need_check_pickup_code: Int?,
    var need_check_complete_code: Int?,
    val payment_method: Int?,
    // 配送距离
    val total_distance: Int,

    val order_style: Int?,
    val expect_pickup_time: Long?,

    var tag: Any?,
    val unpaid_money: Int?,
    val shop_info: String?,
    /** 是否抢单标志 */
    val is_grab: Int?,
    /** 保价费相关信息 */
    var insured_info:InsuredInfo,
    /** 价格预估信息 */
    val price_info:PriceInfo,
    var payModel: PayModel? = null,
    val can_modify_weight: Int? = 0,
    val can_modify_user_address: Int? = 0,
    val show_sf_bill_id: Int? = 0,
    var picUrls :String?,
    // 是否必须拍照
    val must_take_pickup_pic: Int? = 0,
    /** 物品类型名称 */
    val goods_type_name : String? = "",

    var reward_info: RewardInfo? = null, // 奖励信息

    // 重新配送相关信息
    val redistribute_info: RedistributeInfo? = null,

    //取消方信息
    val cancel_info: CancelInfo? = null,

    //完成方信息
    val complete_info: CompleteInfo? = null

) : Serializable
