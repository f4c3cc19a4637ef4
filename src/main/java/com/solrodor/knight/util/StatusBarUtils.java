/*
 * Status bar helpers for reading its height, coloring it or making it translucent, and switching
 * its icons dark or light. The height is looked up once by reflection, cached in statusBarHeight,
 * and replaced by a 25 dp fallback when unusable. Dark icons are set through one of two vendor
 * window flags reached by reflection or, from API 23, SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.
 * darkModeType records the way setStatusBarDarkMode used, so later calls and resetStatusBarMode
 * repeat or undo the same one. RomUtils checks decide which device paths are tried.
 */
package com.solrodor.knight.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solrodor.util.DensityUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Description: 设置状态栏相关工具类
 */
public class StatusBarUtils {
    /**
     * Display scale for the height fallback; while it is -1, dp2px is used instead.
     */
    public static float scale = -1f;
    public static float baseScale = -1f;
    /**
     * Stays -1 until initStatusBarHeight runs, then is reused for the life of the process.
     */
    private static int statusBarHeight = -1;
    /**
     * 0 means none yet, 1 the setMiuiDarkMode path, 2 the setMeizuDarkMode path, 3 the API 23
     * light status bar flag. It is static, so every activity shares it.
     */
    private static int darkModeType = 0;


    //获取状态栏高度(px),首次调用时计算
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight == -1) {
            initStatusBarHeight(context);
        }
        return statusBarHeight;
    }

    //保留decorView上已设置的全屏、导航栏相关flag
    @TargetApi(23)
    private static int getDarkIconFlags(Window window, int flags) {
        // setSystemUiVisibility replaces every bit at once, so each listed bit that is on now is
        // ORed back into flags.
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_FULLSCREEN);
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        flags = addFlagIfSet(window, flags, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        return flags;
    }

    public static int addFlagIfSet(Window window, int flags, int toTest) {
        // A mask counts only when all of its bits are set.
        if ((window.getDecorView().getSystemUiVisibility() & toTest) == toTest) {
            flags |= toTest;
        }
        return flags;
    }

    //设置透明状态栏
    public static void setStatusBarTranslucent(Activity activity) {
        // 0x40000000 is black with alpha 0x40, about 25% opaque.
        setStatusBarColor(activity, 0x40000000);
    }

    //设置状态栏颜色---
    @TargetApi(19)
    public static void setStatusBarColor(Activity activity, @ColorInt int statusColor) {
        if (Build.VERSION.SDK_INT < 19) {
            return;
        }
        //这两种rom使用半透明状态栏
        if (RomUtils.isLargeStatusBarRom() || RomUtils.isTranslucentOnlyRom()) {
            // statusColor is not used on this path.
            Window window = activity.getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        } else {
            // On other devices below API 21 nothing changes. From API 21 content is laid out
            // behind the bar, the translucent flag is replaced by
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, and setStatusBarColor paints the bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                int oppoStatusColor = statusColor;
                //可以设置状态栏图标颜色时,状态栏背景设为透明
                if (Build.VERSION.SDK_INT < 23 || !canSetStatusBarIcon()) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    oppoStatusColor = 0;
                }
                window.setStatusBarColor(oppoStatusColor);
            }
        }
    }
    //是否可以设置状态栏图标颜色

    public static boolean canSetStatusBarIcon() {
        // False when RomUtils reports either the icon color or the whole bar style as fixed.
        if (RomUtils.isStatusBarIconFixed() || RomUtils.isStatusBarStyleFixed()) {
            return false;
        }
        return true;
    }
    //设置小米深色模式

    public static boolean setMiuiDarkMode(Window window, boolean isDarkModel) {
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;//状态栏字体颜色
                // setExtraFlags(value, mask) with the dark flag as mask sets that bit for dark
                // icons and clears it otherwise. Any missing class, field or method ends in false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                extraFlagField.invoke(window, isDarkModel ? darkModeFlag : 0, darkModeFlag);
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * 设置状态栏深色模式，记住首次成功的方式供之后复用。
     */

    public static void setStatusBarDarkMode(Activity activity) {
        if (activity == null)
            return;
        // Devices with a fixed bar style are left alone.
        if (RomUtils.isStatusBarStyleFixed())
            return;
        if (darkModeType != 0) {
            restoreStatusBarMode(activity, darkModeType);
            return;
        }

        // The setMiuiDarkMode flag is tried only on devices isDarkModeRom matches, then
        // setMeizuDarkMode. From API 23 the light status bar flag is also set and type 3 replaces
        // 1 or 2, so later calls reapply only that flag. If nothing succeeds below API 23, the
        // type stays 0 and each call tries again.
        if (Build.VERSION.SDK_INT >= 19) {
            if (isDarkModeRom() && setMiuiDarkMode(activity.getWindow(), true)) {
                darkModeType = 1;
            } else if (setMeizuDarkMode(activity.getWindow(), true)) {
                darkModeType = 2;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                setAndroidMDarkIcon(activity.getWindow(), true);
                darkModeType = 3;
            }
        }
    }

    private static void restoreStatusBarMode(Activity activity, int type) {
        // Type 3 skips both vendor calls and relies on the API 23 flag alone.
        if (type == 1) {
            setMiuiDarkMode(activity.getWindow(), true);
        } else if (type == 2) {
            setMeizuDarkMode(activity.getWindow(), true);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            setAndroidMDarkIcon(activity.getWindow(), true);
        }
    }

    //获取状态栏高度
    private static void initStatusBarHeight(Context context) {
        Class<?> clz = null;
        Object object = null;
        Field field = null;
        try {
            // Reads the framework dimen id by reflection. On large-status-bar ROMs the large
            // variant is tried first, and the standard field is used when that variant is absent.
            clz = Class.forName("com.android.internal.R$dimen");
            object = clz.newInstance();
            if (RomUtils.isLargeStatusBarRom()) {
                try {
                    field = clz.getField("status_bar_height_large");
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if (field == null) {
                field = clz.getField("status_bar_height");
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (field != null && object != null) {
            try {
                int i = Integer.parseInt(field.get(object).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(i);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        // Any failure leaves the value at -1, and a size above 50 dp is rejected; both fall back
        // to 25 dp. For example, scale 3 gives (int)(25 * 3 + 0.5) = 75 px.
        if (statusBarHeight <= 0 || statusBarHeight > DensityUtils.dp2px(context, 50.0F)) {
            statusBarHeight = (int) ((scale == -1.0F) ? DensityUtils.dp2px(context, 25.0F) : (25.0F * scale + 0.5F));
        }

    }

    //是否尝试小米深色模式
    private static boolean isDarkModeRom() {
        return RomUtils.isMiuiBrand()
                || RomUtils.isMiuiManufacturer()
                || RomUtils.isMiuiVersion()
                || RomUtils.isMiuiBuild();
    }

    @TargetApi(23)
    private static boolean setAndroidMDarkIcon(Window window, boolean isDarkModel) {
        // Dark icons use SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Light icons use LAYOUT_STABLE instead,
        // which drops the light bit because getDarkIconFlags never carries it over.
        window.getDecorView().setSystemUiVisibility(
                StatusBarUtils.getDarkIconFlags(window,
                        isDarkModel ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : View.SYSTEM_UI_FLAG_LAYOUT_STABLE));

        return true;
    }

    //设置魅族深色模式

    public static boolean setMeizuDarkMode(Window window, boolean isDarkModel) {
        // The API 23 flag is applied first whatever follows. Then the dark bit in the window's
        // meizuFlags attribute is set or cleared and written back with setAttributes. A missing
        // field returns false.
        setAndroidMDarkIcon(window, isDarkModel);
        try {
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class
                        .getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);
                if (isDarkModel) {
                    value |= bit;
                } else {
                    value &= ~bit;
                }
                meizuFlags.setInt(lp, value);
                window.setAttributes(lp);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static void resetStatusBarMode(Activity activity) {
        if (activity == null)
            return;
        // Nothing to undo until setStatusBarDarkMode has succeeded once; otherwise the recorded
        // way is switched back to light icons.
        if (darkModeType == 0)
            return;

        if (darkModeType == 1) {
            setMiuiDarkMode(activity.getWindow(), false);
        } else if (darkModeType == 2) {
            setMeizuDarkMode(activity.getWindow(), false);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            setAndroidMDarkIcon(activity.getWindow(), false);
        }
    }
}
