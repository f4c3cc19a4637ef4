/*
 * Pairs an Order with a long minuteLeft value for one card.
 */
package com.solrodor.knight.models;

public class OrderCardTransferModel {

    public long minuteLeft;
    public Order order;
}
