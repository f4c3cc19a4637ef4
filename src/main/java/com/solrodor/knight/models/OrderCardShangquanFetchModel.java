/*
 * Collects OrderWrapper entries (an Order plus minuteLeft) in lstOdr, which starts empty, with one
 * fetch name, address, cardStatus and nullable Double coordinates.
 */
package com.solrodor.knight.models;

import java.util.ArrayList;
import java.util.List;

public class OrderCardShangquanFetchModel {
    public List<OrderWrapper> lstOdr = new ArrayList<>();
    public int cardStatus;
    public String nameFetch;
    public String addressFetch;
    public Double fetch_lat;
    public Double fetch_lng;

    public static class OrderWrapper {
        public long minuteLeft;
        public Order order;
    }
}
