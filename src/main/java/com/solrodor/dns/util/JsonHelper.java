package com.solrodor.dns.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Shared Gson for turning cached objects into JSON and back.
 */
public class JsonHelper {

    private static final JsonHelper instance = new JsonHelper();

    private final Gson gson = create();

    private JsonHelper() {
    }

    public static JsonHelper getInstance() {
        return instance;
    }

    public static Gson create() {
        return new Gson();
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }
}
