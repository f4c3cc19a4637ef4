package com.solrodor.dns;

import com.solrodor.dns.callback.ResponseListener;

import rx.i;

public interface DataRequest<T> {

    i doRequestData(ResponseListener<T> responseListener);

}
