/*
 * Holds one product line as two Strings, dish_detail and number, so any quantity in number must be
 * parsed before arithmetic.
 */
package com.solrodor.knight.models;

import java.io.Serializable;

public class ProductInfoModel implements Serializable {
	private String dish_detail;
	private String number;

	public String getDish_detail() {
		return dish_detail;
	}

	public String getNumber() {
		return number;
	}

	public void setDish_detail(String dish_detail) {
		this.dish_detail = dish_detail;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
