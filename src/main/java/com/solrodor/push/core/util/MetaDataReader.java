package com.solrodor.push.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads &lt;meta-data&gt; of the application element of the manifest (SF_PUSH_*, TTS_*).
 */
public class MetaDataReader {

    /**
     * The raw value (Integer for numeric values, String otherwise), or null when absent.
     */
    public static Object getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.get(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 0 when absent or not a number.
     */
    public static int readInt(Context context, String key) {
        Object value = getMetaData(context, key);
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * null when absent; numeric values come back as their text.
     */
    public static String readString(Context context, String key) {
        Object value = getMetaData(context, key);
        return value == null ? null : value.toString();
    }

    public static String getMetaString(Context context, String key) {
        return readString(context, key);
    }
}
