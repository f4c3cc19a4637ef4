package com.solrodor.dns.callback;

/**
 * Receives the result of a request: onStart before it is sent, then onSuccess with the parsed
 * response or onFailure with the error, then onFinish.
 */
public interface ResponseListener<T> {

    void onStart();

    void onSuccess(T result);

    void onFailure(Throwable throwable);

    void onFinish();
}
