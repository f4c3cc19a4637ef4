/*
 * Carries the full data of one delivery order: shop and user addresses, phones and coordinates,
 * prices, status codes, timing fields, product lines, status feedback entries, labels and transfer
 * info. Every field is private behind a plain getter, and most have a setter. The two fields
 * marked with Gson's SerializedName take their JSON keys from the annotation rather than the field
 * name. It is Serializable and holds lists of ProductInfoModel, OrderStateInfoModel and
 * LabelModel, which implement Serializable too; Java serialization of an instance also needs the
 * transfer info object to be serializable.
 */
package com.solrodor.knight.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Uses Kotlin's Deprecated annotation, which javac does not treat like java.lang.Deprecated, so
 * Java callers get no deprecation warning from it; its message names Order as the type to use
 * instead.
 */
@kotlin.Deprecated(message = "作废不用，统一使用Order")
public class OrderDetailModel implements Serializable {

	/**
	 * No setter exists for this field, nor for insured_price, isCanTransfer, is_ele_exception,
	 * old_user_address, redistribute_time or trade_status, so outside this class they get values
	 * only through reflection, such as Gson's field-based deserialization.
	 */
	private String assessment_time;

	/**
	 * Held as a String, so comparing it as a count needs parsing first; Integer.parseInt throws
	 * NumberFormatException on null or non-numeric text.
	 */
	private String delivered_pic_num;//已上传送达图片数量

	/**
	 * Prices here are ints while get_user_amount and pay_shop_amount are Strings, so the two
	 * groups can't be combined without converting one side.
	 */
	private int delivery_price;

	private String delivery_type;//配送方式

	private List<ProductInfoModel> dish_info;

	/**
	 * expect_time is a long while finish_time, order_time and the other time fields are Strings,
	 * so code that compares or formats times must handle both forms.
	 */
	private long expect_time;//预计送达时间
	/**
	 * Declared as the concrete ArrayList, so setFeed_back accepts only an ArrayList, unlike
	 * dish_info and labs which take any List.
	 */
	private ArrayList<OrderStateInfoModel> feed_back;//状态反馈群
	private String finish_time;//完成时间
	private String get_user_amount;
	private int insured_price;

	private String invoice_title;
	/**
	 * Int flags like this one start at 0 on a new instance and keep it if nothing sets them, which
	 * can't be told apart from an explicit 0.
	 */
	private int is_can_show_pickup_window;//是否可以展示取货码

	/**
	 * The JSON key is_can_transfer maps onto isCanTransfer through this annotation, so the field
	 * can be renamed freely but the annotation value must keep matching the key.
	 */
	@SerializedName("is_can_transfer")
	private String isCanTransfer;

	private String is_ele_exception;

	private List<LabelModel> labs;
	private int need_check_complete_code;//是否需要输入完成码
	private int need_check_pickup_code;//是否需要输入取货码
	private String notice_user_time;
	private String old_shop_address;
	private String old_user_address;
	private String order_id;
	private String order_index;
	/**
	 * order_status is an int here but a String in OrderHistoryModel.Data and OrderStateInfoModel,
	 * so comparisons across these models need a conversion.
	 */
	private int order_status;//订单状态ID
	private String order_time;
	private String order_type;
	private String pay_shop_amount;
	private String pay_type;
	private String product_type;
	private String redistribute_time;
	private String remark;
	private String rider_can_cancel;//骑士是否可取消订单
	private String sf_bill_id;//顺丰单号

	private String shop_address;
	private String shop_id;
	/**
	 * Coordinates are Strings; turning them into numbers with Double.parseDouble throws
	 * NullPointerException on null and NumberFormatException on non-numeric text.
	 */
	private String shop_lat;

	private String shop_lng;
	private String shop_name;
	private String shop_phone;
	private String source_name;
	private String trade_status;
	/**
	 * Reads the JSON key transfer_order_info into transferInfo.
	 */
	@SerializedName("transfer_order_info")
	private TansferOrderInfoModel transferInfo;
	private String user_address;
	private String user_lat;
	private String user_lng;
	private String user_name;
	private String user_phone;
	private int weight;

	public String getAssessment_time() {
		return assessment_time;
	}

	public String getDelivered_pic_num() {
		return delivered_pic_num;
	}

	public int getDelivery_price() {
		return delivery_price;
	}

	public String getDelivery_type() {
		return delivery_type;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller's edits change this model; it is
	 * null if never set.
	 */
	public List<ProductInfoModel> getDish_info() {
		return dish_info;
	}

	public long getExpect_time() {
		return expect_time;
	}

	public ArrayList<OrderStateInfoModel> getFeed_back() {
		return feed_back;
	}

	public String getFinish_time() {
		return finish_time;
	}

	public String getGet_user_amount() {
		return get_user_amount;
	}

	public int getInsured_price() {
		return insured_price;
	}

	public String getInvoice_title() {
		return invoice_title;
	}

	public String getIsCanTransfer() {
		return isCanTransfer;
	}

	public int getIs_can_show_pickup_window() {
		return is_can_show_pickup_window;
	}

	public String getIs_ele_exception() {
		return is_ele_exception;
	}

	public List<LabelModel> getLabs() {
		return labs;
	}

	public int getNeed_check_complete_code() {
		return need_check_complete_code;
	}

	public int getNeed_check_pickup_code() {
		return need_check_pickup_code;
	}

	public String getNotice_user_time() {
		return notice_user_time;
	}

	public String getOld_shop_address() {
		return old_shop_address;
	}

	public String getOld_user_address() {
		return old_user_address;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getOrder_index() {
		return order_index;
	}

	public int getOrder_status() {
		return order_status;
	}

	public String getOrder_time() {
		return order_time;
	}

	public String getOrder_type() {
		return order_type;
	}

	public String getPay_shop_amount() {
		return pay_shop_amount;
	}

	public String getPay_type() {
		return pay_type;
	}

	public String getProduct_type() {
		return product_type;
	}

	public String getRedistribute_time() {
		return redistribute_time;
	}

	public String getRemark() {
		return remark;
	}

	public String getRider_can_cancel() {
		return rider_can_cancel;
	}

	public String getSf_bill_id() {
		return sf_bill_id;
	}

	public String getShop_address() {
		return shop_address;
	}

	public String getShop_id() {
		return shop_id;
	}

	public String getShop_lat() {
		return shop_lat;
	}

	public String getShop_lng() {
		return shop_lng;
	}

	public String getShop_name() {
		return shop_name;
	}

	public String getShop_phone() {
		return shop_phone;
	}

	public String getSource_name() {
		return source_name;
	}

	public String getTrade_status() {
		return trade_status;
	}

	public TansferOrderInfoModel getTransferInfo() {
		return transferInfo;
	}

	public String getUser_address() {
		return user_address;
	}

	public String getUser_lat() {
		return user_lat;
	}

	public String getUser_lng() {
		return user_lng;
	}

	public String getUser_name() {
		return user_name;
	}

	public String getUser_phone() {
		return user_phone;
	}

	public int getWeight() {
		return weight;
	}

	public void setDelivered_pic_num(String delivered_pic_num) {
		this.delivered_pic_num = delivered_pic_num;
	}

	public void setDelivery_price(int delivery_price) {
		this.delivery_price = delivery_price;
	}

	public void setDelivery_type(String delivery_type) {
		this.delivery_type = delivery_type;
	}

	/**
	 * Stores the caller's list reference as-is, so later changes to that list show through
	 * getDish_info.
	 */
	public void setDish_info(List<ProductInfoModel> dish_info) {
		this.dish_info = dish_info;
	}

	public void setExpect_time(long expect_time) {
		this.expect_time = expect_time;
	}

	public void setFeed_back(ArrayList<OrderStateInfoModel> feed_back) {
		this.feed_back = feed_back;
	}

	public void setFinish_time(String finish_time) {
		this.finish_time = finish_time;
	}

	public void setGet_user_amount(String get_user_amount) {
		this.get_user_amount = get_user_amount;
	}

	public void setInvoice_title(String invoice_title) {
		this.invoice_title = invoice_title;
	}

	public void setIs_can_show_pickup_window(int is_can_show_pickup_window) {
		this.is_can_show_pickup_window = is_can_show_pickup_window;
	}

	public void setLabs(List<LabelModel> labs) {
		this.labs = labs;
	}

	public void setNeed_check_complete_code(int need_check_complete_code) {
		this.need_check_complete_code = need_check_complete_code;
	}

	public void setNeed_check_pickup_code(int need_check_pickup_code) {
		this.need_check_pickup_code = need_check_pickup_code;
	}

	public void setNotice_user_time(String notice_user_time) {
		this.notice_user_time = notice_user_time;
	}

	public void setOld_shop_address(String old_shop_address) {
		this.old_shop_address = old_shop_address;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setOrder_index(String order_index) {
		this.order_index = order_index;
	}

	public void setOrder_status(int order_status) {
		this.order_status = order_status;
	}

	public void setOrder_time(String order_time) {
		this.order_time = order_time;
	}

	public void setOrder_type(String order_type) {
		this.order_type = order_type;
	}

	public void setPay_shop_amount(String pay_shop_amount) {
		this.pay_shop_amount = pay_shop_amount;
	}

	public void setPay_type(String pay_type) {
		this.pay_type = pay_type;
	}

	public void setProduct_type(String product_type) {
		this.product_type = product_type;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setRider_can_cancel(String rider_can_cancel) {
		this.rider_can_cancel = rider_can_cancel;
	}

	public void setSf_bill_id(String sf_bill_id) {
		this.sf_bill_id = sf_bill_id;
	}

	public void setShop_address(String shop_address) {
		this.shop_address = shop_address;
	}

	public void setShop_id(String shop_id) {
		this.shop_id = shop_id;
	}

	public void setShop_lat(String shop_lat) {
		this.shop_lat = shop_lat;
	}

	public void setShop_lng(String shop_lng) {
		this.shop_lng = shop_lng;
	}

	public void setShop_name(String shop_name) {
		this.shop_name = shop_name;
	}

	public void setShop_phone(String shop_phone) {
		this.shop_phone = shop_phone;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	public void setTransferInfo(TansferOrderInfoModel transferInfo) {
		this.transferInfo = transferInfo;
	}

	public void setUser_address(String user_address) {
		this.user_address = user_address;
	}

	public void setUser_lat(String user_lat) {
		this.user_lat = user_lat;
	}

	public void setUser_lng(String user_lng) {
		this.user_lng = user_lng;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setUser_phone(String user_phone) {
		this.user_phone = user_phone;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}
}
