package com.solrodor.knight.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * What the ROM allows for the status bar, and whether it is MIUI (Xiaomi).
 */
public class RomUtils {

    /**
     * The ROM declares a larger status bar height (the internal dimen status_bar_height_large exists).
     */
    public static boolean isLargeStatusBarRom() {
        try {
            Class.forName("com.android.internal.R$dimen").getField("status_bar_height_large");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Before Lollipop the status bar can only be made translucent, not colored.
     */
    public static boolean isTranslucentOnlyRom() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The icon color can be changed from Marshmallow on, or earlier through MIUI's or Flyme's own flags.
     */
    public static boolean isStatusBarIconFixed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !isMiui() && !isFlyme();
    }

    /**
     * Before KitKat the status bar cannot be styled at all.
     */
    public static boolean isStatusBarStyleFixed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isMiuiBrand() {
        return "xiaomi".equalsIgnoreCase(Build.BRAND) || "redmi".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isMiuiManufacturer() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isMiuiVersion() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    public static boolean isMiuiBuild() {
        return containsIgnoreCase(Build.FINGERPRINT, "miui") || containsIgnoreCase(Build.DISPLAY, "miui");
    }

    private static boolean isMiui() {
        return isMiuiBrand() || isMiuiManufacturer() || isMiuiVersion() || isMiuiBuild();
    }

    private static boolean isFlyme() {
        return containsIgnoreCase(Build.DISPLAY, "flyme");
    }

    private static boolean containsIgnoreCase(String text, String part) {
        return text != null && text.toLowerCase().contains(part);
    }

    private static String getSystemProperty(String key) {
        try {
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Throwable e) {
            return null;
        }
    }
}
