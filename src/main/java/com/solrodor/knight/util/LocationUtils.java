/*
 * Static helpers that report whether location services are on, check whether the app may use
 * location, and open the system location settings. hasLocationPermission combines two app-op
 * results from checkAppOp with runtime checks of the fine and coarse location permissions.
 */
package com.solrodor.knight.util;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;

public class LocationUtils {
    /**
     * Returns the app-op mode for op, where 0 means allowed. On API 19 to 22 it calls the hidden
     * checkOp(int, int, String) by reflection with the calling uid. From API 23 it uses
     * AppOpsManagerCompat.noteOp with opName and the app's own uid. Below API 19, or when
     * reflection throws, it returns -1.
     */
    public static int checkAppOp(Context context, int op, String opName) {
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT < 23) {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            Class serviceClass = appOpsService.getClass();

            try {
                return ((Integer) serviceClass.getDeclaredMethod("checkOp", new Class[]{Integer.TYPE, Integer.TYPE, String.class}).invoke(appOpsService, new Object[]{Integer.valueOf(op), Integer.valueOf(Binder.getCallingUid()), context.getPackageName()})).intValue();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            return android.support.v4.app.AppOpsManagerCompat.noteOp(context, opName, context.getApplicationInfo().uid, context.getPackageName());
        } else {
            return -1;
        }
    }

    public static final void openLocationSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is needed when context is not an Activity. A device without
            // this settings screen is ignored.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }

    }

    public static boolean isLocationEnabled(Context context) {
        // From API 19, any location mode other than 0 counts as enabled and a missing setting
        // counts as disabled. Earlier versions need a non-empty list of allowed providers.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public static boolean hasLocationPermission(Context context) {
        int op1 = checkAppOp(context, 1, "android:fine_location");
        int op0 = checkAppOp(context, 0, "android:coarse_location");
        // Fails when neither op returns 0. Because checkAppOp gives -1 below API 19, the result
        // there is always false.
        if(op1 != 0 && op0 != 0){
            return false;
        }
        int res1;
        int res0;
        // Up to API 23 the check goes through PermissionChecker for this process's pid and uid.
        // Either permission being granted (0) is enough.
        if(Build.VERSION.SDK_INT <= 23){
            res1 = PermissionChecker.checkPermission(context, "android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
            res0 = PermissionChecker.checkPermission(context, "android.permission.ACCESS_COARSE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid(), context.getPackageName());
        }else{
            res1 = android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION");
            res0 = android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
        }
        return res1 == 0 || (res0 == 0);
    }
}
