package com.solrodor.knight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.solrodor.knight.managers.AppConfigManager;
import com.solrodor.knight.managers.LocationUploadManager;
import com.solrodor.knight.models.AppConfigModel;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.polling.PollingService;
import com.solrodor.standin.PassState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Jobs without a screen of their own: location upload, installed-app report, remote config, upgrade check. */
public class BackgroundTest extends AppTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** The host's location service with permission and a GPS fix at a known place; the rider signed in afresh. */
    private LocationManager onDutyAt(int workStatus) {
        Application app = RuntimeEnvironment.getApplication();
        // location upload is process-wide (a test's process outlives it): start unregistered, as a fresh start is
        LocationUploadManager.Companion.getInstance().unRegisterUploadPosition();
        server.rider.rider(PassState.SEED_UID).info.put("work_status", workStatus);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        signIn();
        opened.add(Robolectric.buildActivity(HomeActivity.class).setup());
        idleUntil("home", () -> server.lastFields("/rider/unfinishlist") != null);
        return lm;
    }

    /** Lets the clock run for some seconds, starting the polling service each time the app asks for it, as Android would. */
    static void letPollsRun(int seconds) {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        System.out.println("DBG screen " + ((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE)).isScreenOn()
                + " alarms " + shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        for (int s = 0; s < seconds; s++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                System.out.println("DBG service " + intent + " now=" + System.currentTimeMillis() + " last=" + intent.getLongExtra("lastExecuteMillis", -1) + " int=" + intent.getLongExtra("intervalMillis", -1));
                if (PollingService.class.getName().equals(intent.getComponent().getClassName())) {
                    Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 0);
                }
            }
        }
    }

    private static Location fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(39.9087);
        l.setLongitude(116.3975);
        l.setAccuracy(15f);
        l.setSpeed(3.6f);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void onDutyThePositionFromTheHostIsUploaded() {
        LocationManager lm = onDutyAt(1);
        shadowOf(lm).simulateLocation(fix());
        letPollsRun(61);
        idleUntil("position upload", () -> !server.rider.rider(PassState.SEED_UID).points.isEmpty());
        String points = (String) server.rider.rider(PassState.SEED_UID).points.get(0).get("point_data");
        assertTrue(points, points.startsWith("[[39.9087,116.3975,1.0,15.0,"));
    }

    @Test
    public void offDutyNoPositionIsUploaded() {
        LocationManager lm = onDutyAt(2);
        shadowOf(lm).simulateLocation(fix());
        letPollsRun(61);
        idleUntil("the polls", () -> server.lastFields("/rider/hasnewmsg") != null);
        assertTrue(server.rider.rider(PassState.SEED_UID).points.isEmpty());
    }

    @Test
    public void comingToTheForegroundReportsInstalledMonitoredApps() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(amap);
        signIn();
        opened.add(Robolectric.buildActivity(SettingActivity.class).setup());
        idleUntil("monitor upload", () -> server.lastFields("/rider/monitorapps") != null);
        assertEquals("com.autonavi.minimap", server.lastFields("/rider/monitorapps").get("installed_apps"));
    }

    @Test
    public void remoteConfigIsFetchedAndKept() {
        signIn();
        AppConfigManager.INSTANCE.updateAppConfig(null);
        idleUntil("config", () -> server.lastFields("/rider/externalapi/getconfig") != null);
        idleUntil("config kept", () -> AppConfigManager.INSTANCE.getConfigModel() != null);
        AppConfigModel config = AppConfigManager.INSTANCE.getConfigModel();
        assertEquals(server.url() + "/register", config.getRegisterH5Url());
        assertEquals(server.url() + "/healthcard", config.getHealthCardH5Url());
    }

    @Test
    public void checkingForUpgradeFromSettingsSaysTheAppIsUpToDate() {
        signIn();
        ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
        opened.add(settings);
        settings.get().findViewById(R.id.rlCheckUpdate).performClick();
        idleUntil("upgrade answer", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(server.lastFields("/rider/getupdate"));
    }
}
