/*
 * Holds one status feedback entry of an order: content, feed_status, order id and status, reason,
 * rider name and phone, sf_bill_id, status_name and a long update_time. Every field has a getter;
 * only order_id, order_status, sf_bill_id, status_name and update_time have setters. It is
 * Serializable so OrderDetailModel's feed_back list can travel with a serialized order.
 */
package com.solrodor.knight.models;

import java.io.Serializable;

public class OrderStateInfoModel implements Serializable {
	private String content;
	private int feed_status;
	private String order_id;
	private String order_status;
	private String reason;
	private String rider_name;
	private String rider_phone;
	private String sf_bill_id;
	private String status_name;
	private long update_time;

	public String getContent() {
		return content;
	}

	public int getFeed_status() {
		return feed_status;
	}

	public String getOrder_id() {
		return order_id;
	}

	public String getOrder_status() {
		return order_status;
	}

	public String getReason() {
		return reason;
	}

	public String getRider_name() {
		return rider_name;
	}

	public String getRider_phone() {
		return rider_phone;
	}

	public String getSf_bill_id() {
		return sf_bill_id;
	}

	public String getStatus_name() {
		return status_name;
	}

	public long getUpdate_time() {
		return update_time;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public void setOrder_status(String order_status) {
		this.order_status = order_status;
	}

	public void setSf_bill_id(String sf_bill_id) {
		this.sf_bill_id = sf_bill_id;
	}

	public void setStatus_name(String status_name) {
		this.status_name = status_name;
	}

	public void setUpdate_time(long update_time) {
		this.update_time = update_time;
	}
}
