package com.solrodor.knight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.baidu.android.common.util.CommonParam;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrodor.knight.global.UpgradeActivity;
import com.solrodor.knight.managers.AppConfigManager;
import com.solrodor.knight.managers.LocationUploadManager;
import com.solrodor.knight.models.AppConfigModel;
import com.solrodor.knight.services.DownloadService;
import com.solrodor.knight.services.ForegroundWakeFullService;
import com.solrodor.knight.setting.SettingActivity;
import com.solrodor.standin.PassState;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jobs without a screen of their own: location upload, keep-alive wake lock, installed-app report, remote config, upgrade,
 * what every request carries, net diagnosis.
 */
public class BackgroundTest extends AppTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
    }

    /** The host's location service with permission and a known GPS fix; the rider with this work status opens home. */
    private void homeWithWorkStatus(int workStatus) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // location upload is process-wide (a test's process outlives it): start unregistered, as a fresh start is,
        // and without the stamp of an earlier test's upload (Robolectric's clock starts over with each test)
        LocationUploadManager.Companion.getInstance().unRegisterUploadPosition();
        Field lastUpload = LocationUploadManager.class.getDeclaredField("mLastUploadTime");
        lastUpload.setAccessible(true);
        lastUpload.set(LocationUploadManager.Companion.getInstance(), 0L);
        server.rider.rider(PassState.SEED_UID).info.put("work_status", workStatus);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
        signIn();
        opened.add(Robolectric.buildActivity(HomeActivity.class).setup());
        idleUntil("home", () -> server.lastFields("/rider/unfinishlist") != null);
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
    public void onDutyThePositionFromTheHostIsUploaded() throws Exception {
        homeWithWorkStatus(1);
        idleUntil("position upload", () -> !server.rider.rider(PassState.SEED_UID).points.isEmpty());
        String points = (String) server.rider.rider(PassState.SEED_UID).points.get(0).get("point_data");
        assertTrue(points, points.startsWith("[[39.9087,116.3975,"));
    }

    @Test
    public void offDutyNoPositionIsUploaded() throws Exception {
        homeWithWorkStatus(2);
        // an upload wrongly registered goes out with the first fix or at the first 60 s tick: both are let pass
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
        assertTrue(server.rider.rider(PassState.SEED_UID).points.isEmpty());
    }

    @Test
    public void homeKeepsTheCpuAwakeWithAWakeLock() {
        signIn();
        opened.add(Robolectric.buildActivity(HomeActivity.class).setup());
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the keep-alive service is started", start);
        } while (!ForegroundWakeFullService.class.getName().equals(start.getComponent().getClassName()));
        Robolectric.buildService(ForegroundWakeFullService.class, start).create().startCommand(0, 1);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("wake: ForegroundWakeFullService", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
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

    @Test
    public void aNewerReleaseOnAReplyOpensTheUpgradeWhichDownloadsAndInstallsTheApk() throws Exception {
        signIn();
        server.rider.publish("9.0.0", "发现新版本", "修复已知问题", true);
        opened.add(Robolectric.buildActivity(HomeActivity.class).setup());
        // home opens other screens too (the supplier agreement): those are passed over
        Intent upgrade = idleForStart(UpgradeActivity.class.getName());
        opened.add(Robolectric.buildActivity(UpgradeActivity.class, upgrade).setup());
        // a forced upgrade: one button, no way back
        idleForDialog("修复已知问题").findViewById(R.id.ok).performClick();
        Intent install = idleForStart(null);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/upgrade/knight.apk"));
        assertArrayEquals(server.rider.releaseApk, Files.readAllBytes(Paths.get(install.getData().getPath())));
        assertEquals("下载成功", toastText());
        // the download service, restarted by the system after its process died, gets no intent
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
    }

    /** The next screen started with this class (any other start is passed over), or with no class when null. */
    private static Intent idleForStart(String className) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] next = new Intent[1];
        idleUntil("start of " + className, () -> {
            next[0] = shadowOf(app).getNextStartedActivity();
            return next[0] != null && (className == null ? next[0].getComponent() == null
                    : next[0].getComponent() != null && className.equals(next[0].getComponent().getClassName()));
        });
        return next[0];
    }

    @Test
    public void requestsCarryTheBatteryLevelAndTheVolume() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW)); // carries no level: the one kept stays
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        // the system writes a volume change into its settings, which the app observes
        Settings.System.putInt(app.getContentResolver(), "volume_music", audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idle();
        signIn();
        Map<String, String> fields = server.lastFields("/rider/getriderinfo");
        assertEquals("42", fields.get("battery"));
        assertEquals(String.valueOf(Math.round(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100f
                / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))), fields.get("sound"));
    }

    @Test
    public void aMinuteAfterStartTheNetDiagnosisIsUploaded() {
        signIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        idleUntil("net diagnosis upload", () -> server.lastFields("/rider/uploadnetinfo") != null);
        Map<String, String> fields = server.lastFields("/rider/uploadnetinfo");
        JsonObject user = JsonParser.parseString(fields.get("user_info")).getAsJsonObject();
        assertEquals(CommonParam.getCUID(RuntimeEnvironment.getApplication()), user.get("cuid").getAsString());
        JsonObject net = JsonParser.parseString(fields.get("net_info")).getAsJsonObject();
        String address = System.getProperty("standin.address");
        assertEquals("[\"" + address + "\"]", net.get("dns_server").toString());
        JsonObject ping = net.getAsJsonObject("ping_info");
        assertEquals(address, ping.get("ip").getAsString());
        assertEquals(4, ping.getAsJsonArray("rtt_info").size());
        // the traceroute: the stand-in on this machine answers the first hop
        assertEquals("[\"" + address + "\"]", net.get("trace_info").toString());
    }
}
