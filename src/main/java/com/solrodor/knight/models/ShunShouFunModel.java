/*
 * Holds a single bind_url String behind a plain getter and setter.
 */
package com.solrodor.knight.models;

public class ShunShouFunModel {

    private String bind_url;

    public String getBind_url() {
        return bind_url;
    }

    public void setBind_url(String bind_url) {
        this.bind_url = bind_url;
    }
}
