package com.solrodor.knight.code;

/**
 * Hands one result back to whoever asked: the scan screen's answer to a handled scan
 * (a DialogInfo, a ScanAction, or any other object / null to finish with the result), or the
 * button a DialogInfo dialog reports.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
