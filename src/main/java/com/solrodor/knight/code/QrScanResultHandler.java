package com.solrodor.knight.code;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Judges a scanned code for the screen that opened the scanner and answers through the callback.
 */
public interface QrScanResultHandler {
    void onScanResult(Result result, ParsedResult parsedResult, ResultCallback<Object> callback);

    default void handleResult(Result result, ParsedResult parsedResult, ResultCallback<Object> callback) {
        onScanResult(result, parsedResult, callback);
    }
}
