/*
 * Wraps Gson so that callers get null or an empty string instead of exceptions.
 */
package com.solrodor.push.core.util;

import com.google.gson.Gson;

public class JsonHelper<T> {

    public T fromJson(String json, Class<? extends T> clazz) {
        try {
            // Null JSON, a parse error and a type mismatch all return null, so a null result
            // cannot tell a failure from a JSON null.
            if (json == null)
                return null;
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String toJson(T object) {
        try {
            // A null object and a failed serialization both yield an empty string.
            if (object == null)
                return "";
            String json = new Gson().toJson(object);
            return (json == null) ? "" : json;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
