/*
 * Holds a label's bg_color, stroke_color, text and text_color as Strings, each with a getter and
 * setter. It implements Serializable so OrderDetailModel's labs list can be Java-serialized along
 * with an order.
 */
package com.solrodor.knight.models;

import java.io.Serializable;

public class LabelModel implements Serializable {
	private String bg_color;
	private String stroke_color;
	private String text;
	private String text_color;

	public String getBg_color() {
		return bg_color;
	}

	public String getStroke_color() {
		return stroke_color;
	}

	public String getText() {
		return text;
	}

	public String getText_color() {
		return text_color;
	}

	public void setBg_color(String bg_color) {
		this.bg_color = bg_color;
	}

	public void setStroke_color(String stroke_color) {
		this.stroke_color = stroke_color;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setText_color(String text_color) {
		this.text_color = text_color;
	}
}
