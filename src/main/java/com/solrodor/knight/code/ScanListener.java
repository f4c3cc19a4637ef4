package com.solrodor.knight.code;

import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Receives a decoded code, from the camera frames or from a decoded image file.
 */
public interface ScanListener {
    void onScanResult(Result result, ParsedResult parsedResult, Bitmap bitmap);
}
