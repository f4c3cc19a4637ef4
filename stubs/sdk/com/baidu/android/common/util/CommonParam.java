// Stand-in for the Baidu common library's CommonParam (not served by any registry): the device id
// (CUID) is derived from the device's ANDROID_ID, so it is the same on every call.
package com.baidu.android.common.util;

import android.content.Context;
import android.provider.Settings;

import com.baidu.android.common.security.MD5Util;

public class CommonParam {

    public static String getCUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return MD5Util.toMd5(("cuid" + androidId).getBytes(), true);
    }
}
