/*
 * Callback that receives a single string result.
 */
package com.solrodor.dns;

public interface StringCallback {

    void onResult(String result);
}
