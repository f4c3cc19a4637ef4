/*
 * Static helpers that read screen size, lock and power state, and system bar heights from Android
 * services and framework resources. getNavigationBarHeight relies on hasNavigationBar, which only
 * answers for Activity contexts; any other context yields 0.
 */
package com.solrodor.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.reflect.Method;

public class DisplayUtils {

    /**
     * The size comes from the default display's metrics, which report the area available to apps;
     * getScreenHeight works the same way.
     */
    public static int getScreenWidth(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static boolean isKeyguardLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager)
                context.getSystemService(Context.KEYGUARD_SERVICE);
        // True while the keyguard is showing or restricting input.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager)
                context.getSystemService(Context.POWER_SERVICE);

        try {
            // The method is looked up by reflection; any failure, including a missing method,
            // reports the screen as off.
            Method method = PowerManager.class.getMethod("isScreenOn");
            return (Boolean) method.invoke(powerManager);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the framework dimen navigation_bar_height only after hasNavigationBar says a bar
     * exists. getIdentifier returns 0 for a missing name, which also leaves the height at 0.
     */
    public static int getNavigationBarHeight(Context context) {

        int navigationBarHeight = 0;

        if (!hasNavigationBar(context)) {
            return navigationBarHeight;
        }

        Resources rs = context.getResources();
        int id = rs.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            navigationBarHeight = rs.getDimensionPixelSize(id);
        }
        return navigationBarHeight;
    }

    /**
     * Same lookup for status_bar_height, without any presence check.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        int resourceId =
                context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * Only Activities are checked. On API 17 and later, a bar is assumed when the real and app
     * heights differ by more than 50 px: a real height of 1920 and an app height of 1794 differ by
     * 126, so the result is true. Older devices are judged by missing hardware keys.
     */
    public static boolean hasNavigationBar(Context context) {

        if (!(context instanceof Activity)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 17) {
            // Compare the real screen size with the size available to applications
            Display d = ((Activity) context).getWindowManager().getDefaultDisplay();
            Point appSize = new Point();
            d.getSize(appSize);
            int appHeight = appSize.y;
            Point realSize = new Point();
            d.getRealSize(realSize);
            int realHeight = realSize.y;
            if (Math.abs(realHeight - appHeight) > 50) {
                return true;
            }
            return false;
        } else {
            boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Having neither a permanent menu key nor a back key is taken to mean on-screen keys.
            if (!hasMenuKey && !hasBackKey) {
                return true;
            }
            return false;
        }
    }

}
