/*
 * Splits a JSON envelope from a successful response into a code, a message and a typed data
 * object, and passes all three to onResult. The key names come from overridable getters, and the
 * data type comes from the subclass's generic argument.
 */
package com.solrodor.push.core.net.callback;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONObject;

public abstract class JsonCallback<T> extends HttpCallback {
    private String codeKey = "";
    private String messageKey = "";
    private String dataKey = "";

    /**
     * These getters are called from the constructor, so overrides run before subclass fields are
     * set and must return constants.
     */
    public JsonCallback() {
        this.codeKey = getCodeKey();
        this.messageKey = getMessageKey();
        this.dataKey = getDataKey();
    }

    public String getCodeKey() {
        return "errno";
    }

    public String getMessageKey() {
        return "errmsg";
    }

    public String getDataKey() {
        return "data";
    }

    @SuppressWarnings("unchecked")
    protected Class<T> getDataClass() {
        // The runtime class must extend JsonCallback directly with a plain class argument, e.g.
        // new JsonCallback<User>(){}; otherwise a cast throws, onSuccess catches it and data stays
        // null.
        Type superClass = getClass().getGenericSuperclass();
        Type[] typeArguments = ((ParameterizedType) superClass).getActualTypeArguments();
        return (Class<T>) typeArguments[0];
    }

    @Override
    public void onSuccess(Call call, Response response, String body) {
        int code = -1;
        String message = "";

        // get code & message
        try {
            JSONObject jsonObject = new JSONObject(body);
            // optInt gives 0 for a missing key, so a code of -1 means the body was not a JSON
            // object.
            code = jsonObject.optInt(codeKey);
            message = jsonObject.optString(messageKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // get data
        Object data = null;
        try {
            JSONObject jsonObject = new JSONObject(body);
            JSONObject dataObject = jsonObject.optJSONObject(dataKey);
            // An array or a primitive under the data key also leaves data null.
            if (dataObject != null) {
                data = new Gson().fromJson(dataObject.toString(), getDataClass());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        onResult(code, message, (T) data);
    }

    public abstract void onResult(int code, String message, T data);
}
