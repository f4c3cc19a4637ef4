/*
 * Holds five private Strings with getters only and no setters, so values arrive through
 * reflection-based deserialization; is_force and size stay text for callers to interpret.
 */
package com.solrodor.knight.models;

public class CheckUpgradeModel {
    private String is_force;
    private String msg;
    private String size;
    private String title;
    private String url;

    public String getIs_force() {
        return is_force;
    }

    public String getMsg() {
        return msg;
    }

    public String getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
