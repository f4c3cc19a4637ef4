/*
 * Contract for starting an asynchronous data fetch whose result goes to a ResponseListener; the
 * returned rx Subscription can cancel it.
 */
package com.solrodor.dns;

import com.solrodor.dns.callback.ResponseListener;

import rx.Subscription;

public interface DataRequest<T> {

    Subscription doRequestData(ResponseListener<T> responseListener);

}
