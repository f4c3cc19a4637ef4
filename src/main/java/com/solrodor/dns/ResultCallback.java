/*
 * Callback that receives a ResponseListener once a result is available.
 */
package com.solrodor.dns;

import com.solrodor.dns.callback.ResponseListener;

public interface ResultCallback {

    void onResult(ResponseListener responseListener);
}
