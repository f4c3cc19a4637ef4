/*
 * Groups order history into four lists of Data rows, cancel_order_list, compelte_order_list,
 * not_online_pay_order_list and redistribute_order_list, plus a goodfee_total_amount String. Each
 * Data row holds one order's id, index, status, times, goodfee income and outcome, shop info,
 * source name and user address. The outer getters hand back the stored lists themselves, and any
 * list stays null until it is set or filled by deserialization.
 */
package com.solrodor.knight.models;

import java.util.List;

public class OrderHistoryModel {
	private List<Data> cancel_order_list;
	private List<Data> compelte_order_list;
	/**
	 * A String total, so adding row amounts to it or comparing with it needs parsing;
	 * goodfee_income and goodfee_outcome in Data are Strings as well.
	 */
	private String goodfee_total_amount;
	/**
	 * Unlike the other three lists, this one has no setter, so it is filled only through
	 * reflection-based deserialization.
	 */
	private List<Data> not_online_pay_order_list;
	private List<Data> redistribute_order_list;

	public List<Data> getCancel_order_list() {
		return cancel_order_list;
	}

	public List<Data> getCompelte_order_list() {
		return compelte_order_list;
	}

	public String getGoodfee_total_amount() {
		return goodfee_total_amount;
	}

	public List<Data> getNot_online_pay_order_list() {
		return not_online_pay_order_list;
	}

	public List<Data> getRedistribute_order_list() {
		return redistribute_order_list;
	}

	public void setCancel_order_list(List<Data> cancel_order_list) {
		this.cancel_order_list = cancel_order_list;
	}

	public void setCompelte_order_list(List<Data> compelte_order_list) {
		this.compelte_order_list = compelte_order_list;
	}

	public void setGoodfee_total_amount(String goodfee_total_amount) {
		this.goodfee_total_amount = goodfee_total_amount;
	}

	public void setRedistribute_order_list(List<Data> redistribute_order_list) {
		this.redistribute_order_list = redistribute_order_list;
	}

	/**
	 * Times here are longs and order_status is a String, while OrderDetailModel keeps most times
	 * as Strings and order_status as an int.
	 */
	public static class Data {
		/**
		 * A long time left unset stays 0, which can't be told apart from a real zero timestamp.
		 */
		private long cancel_time;
		private String delivery_type;
		private long expect_time;
		private long finish_time;
		private String goodfee_income;
		private String goodfee_outcome;
		private String order_id;
		private String order_index;
		private String order_status;
		/**
		 * redistribute_time has a getter but no setter, unlike the other three long time fields.
		 */
		private long redistribute_time;
		private String shop_info;
		private String source_name;
		private String user_address;

		public long getCancel_time() {
			return cancel_time;
		}

		public String getDelivery_type() {
			return delivery_type;
		}

		public long getExpect_time() {
			return expect_time;
		}

		public long getFinish_time() {
			return finish_time;
		}

		public String getGoodfee_income() {
			return goodfee_income;
		}

		public String getGoodfee_outcome() {
			return goodfee_outcome;
		}

		public String getOrder_id() {
			return order_id;
		}

		public String getOrder_index() {
			return order_index;
		}

		public String getOrder_status() {
			return order_status;
		}

		public long getRedistribute_time() {
			return redistribute_time;
		}

		public String getShop_info() {
			return shop_info;
		}

		public String getSource_name() {
			return source_name;
		}

		public String getUser_address() {
			return user_address;
		}

		public void setCancel_time(long cancel_time) {
			this.cancel_time = cancel_time;
		}

		public void setDelivery_type(String delivery_type) {
			this.delivery_type = delivery_type;
		}

		public void setExpect_time(long expect_time) {
			this.expect_time = expect_time;
		}

		public void setFinish_time(long finish_time) {
			this.finish_time = finish_time;
		}

		public void setGoodfee_income(String goodfee_income) {
			this.goodfee_income = goodfee_income;
		}

		public void setGoodfee_outcome(String goodfee_outcome) {
			this.goodfee_outcome = goodfee_outcome;
		}

		public void setOrder_id(String order_id) {
			this.order_id = order_id;
		}

		public void setOrder_index(String order_index) {
			this.order_index = order_index;
		}

		public void setOrder_status(String order_status) {
			this.order_status = order_status;
		}

		public void setShop_info(String shop_info) {
			this.shop_info = shop_info;
		}

		public void setSource_name(String source_name) {
			this.source_name = source_name;
		}

		public void setUser_address(String user_address) {
			this.user_address = user_address;
		}
	}
}
