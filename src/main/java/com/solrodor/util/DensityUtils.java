package com.solrodor.util;

import android.content.Context;

/**
 * dp / sp / px conversions; dp2px, dip2px and dpToPx are the same conversion, as are px2dp and pxToDp.
 */
public class DensityUtils {

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int dp2px(Context context, int dpValue) {
        return dp2px(context, (float) dpValue);
    }

    public static int dip2px(Context context, float dpValue) {
        return dp2px(context, dpValue);
    }

    public static int dpToPx(Context context, float dpValue) {
        return dp2px(context, dpValue);
    }

    public static int dpToPx(Context context, int dpValue) {
        return dp2px(context, (float) dpValue);
    }

    public static int px2dp(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int px2dp(Context context, int pxValue) {
        return px2dp(context, (float) pxValue);
    }

    public static int pxToDp(Context context, int pxValue) {
        return px2dp(context, (float) pxValue);
    }

    public static int px2sp(Context context, int pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }
}
