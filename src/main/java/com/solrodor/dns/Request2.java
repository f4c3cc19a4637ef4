package com.solrodor.dns;

import com.solrodor.dns.util.JsonHelper;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of every HTTP task. S is the Retrofit service interface of the task; subclasses fill the
 * form and url params, build the service for their base URL and run it in doRequestData.
 * TAG groups requests so RequestManager can cancel them together.
 */
public abstract class Request2<S> implements DataRequest {

    private static final OkHttpClient baseClient = new OkHttpClient();

    public String TAG;

    private final Map<String, String> formParams = new HashMap<>();
    private final Map<String, String> urlParams = new HashMap<>();

    public String getTAG() {
        return TAG;
    }

    public void setTAG(String tag) {
        TAG = tag;
    }

    /**
     * The form fields sent in the request body. The same map is returned every time, so callers
     * fill it before the request runs.
     */
    public Map<String, String> getFormParams() {
        return formParams;
    }

    public void addFormParams(String key, String value) {
        formParams.put(key, value);
    }

    /**
     * The query parameters added to the request url.
     */
    public Map<String, String> getUrlParams() {
        return urlParams;
    }

    /**
     * Cookies of this task's requests; none unless a subclass gives a store.
     */
    protected CookieJar createCookieStore() {
        return CookieJar.NO_COOKIES;
    }

    /**
     * Builds the Retrofit service S (Gson bodies, rx.Observable results) for the given base URL.
     * S is the first type argument found on the task's generic superclasses.
     */
    @SuppressWarnings("unchecked")
    public <T> T createService(String baseUrl) {
        OkHttpClient client = baseClient.newBuilder().cookieJar(createCookieStore()).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(JsonHelper.create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return (T) retrofit.create(getServiceClass());
    }

    private Class<?> getServiceClass() {
        for (Class<?> c = getClass(); c != Request2.class; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (arg instanceof Class) {
                    return (Class<?>) arg;
                }
            }
        }
        throw new IllegalArgumentException("no service interface given for " + getClass().getName());
    }
}
