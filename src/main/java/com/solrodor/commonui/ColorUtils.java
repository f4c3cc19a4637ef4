package com.solrodor.commonui;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorUtils {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
