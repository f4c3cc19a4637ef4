package com.solrodor.mapsdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's single source of the rider's position. Fixes come from the host's location service
 * (android.location.LocationManager, GPS and network providers) on the main thread; each is kept as
 * the current location, handed to the listeners and, while an uploader wants them, added to the
 * location cache that the uploader sends in batches.
 */
public class SFLocationManager implements android.location.LocationListener {

    private static final String TAG = "SFLocationManager";
    private static final long DEFAULT_INTERVAL = 2000L;

    private static SFLocationManager instance;
    private static Context context;
    private static long interval = DEFAULT_INTERVAL;

    private final List<LocationListener> listeners = new CopyOnWriteArrayList<>();
    private final List<LocationListener> singleListeners = new CopyOnWriteArrayList<>();
    private final List<SFLocation> locationCache = Collections.synchronizedList(new ArrayList<SFLocation>());
    private final SFLocationUploadListener uploadListener = new SFLocationUploadListener() {
        @Override
        public void onUploadResult(boolean success) {
            Log.d(TAG, "upload result " + success + ", cached " + locationCache.size());
        }
    };
    private LocationUploader uploader;
    private SFLocation location;
    private boolean started;

    static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    public static synchronized SFLocationManager getInstance() {
        if (instance == null) {
            instance = new SFLocationManager();
        }
        return instance;
    }

    /**
     * Minimum time between two fixes, in milliseconds; applies from the next start.
     */
    public static void setInterval(long millis) {
        interval = millis;
    }

    public void addListener(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
        singleListeners.remove(listener);
    }

    public void addLocationListener(LocationListener listener) {
        addListener(listener);
    }

    public void removeLocationListener(LocationListener listener) {
        removeListener(listener);
    }

    public void setLocationUploader(LocationUploader uploader) {
        this.uploader = uploader;
    }

    /** Fixes are no longer cached nor handed to an uploader. */
    public void stopUpload() {
        uploader = null;
    }

    public void start() {
        startLocation();
    }

    /**
     * Asks the host for fixes from every enabled provider; reports LOCATE_NO_PERMISSION or
     * LOCATE_SERVICE_DISABLED to the listeners when it cannot.
     */
    public synchronized void startLocation() {
        if (started) {
            return;
        }
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        if (!hasPermission()) {
            dispatchError(LocateErrorType.LOCATE_NO_PERMISSION, "没有定位权限");
            return;
        }
        List<String> providers = enabledProviders(manager);
        if (providers.isEmpty()) {
            dispatchError(LocateErrorType.LOCATE_SERVICE_DISABLED, "定位服务未开启");
            return;
        }
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
            }
            started = true;
        } catch (SecurityException e) {
            dispatchError(LocateErrorType.LOCATE_NO_PERMISSION, "没有定位权限");
        }
    }

    public synchronized void stopLocation() {
        LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(this);
        }
        started = false;
    }

    /**
     * One fresh fix for this listener: the next fix that arrives is handed to it once.
     */
    public void requestLocation(LocationListener listener) {
        if (listener == null || singleListeners.contains(listener)) {
            return;
        }
        singleListeners.add(listener);
        if (started) {
            return;
        }
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        if (!hasPermission()) {
            singleListeners.remove(listener);
            listener.onLocateError(LocateErrorType.LOCATE_NO_PERMISSION, "没有定位权限");
            return;
        }
        try {
            for (String provider : enabledProviders(manager)) {
                manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            singleListeners.remove(listener);
            dispatchError(LocateErrorType.LOCATE_NO_PERMISSION, "没有定位权限");
            if (!listeners.contains(listener)) {
                listener.onLocateError(LocateErrorType.LOCATE_NO_PERMISSION, "没有定位权限");
            }
        }
    }

    /** The latest fix received, or null before the first one. */
    public SFLocation getLocation() {
        return location;
    }

    /** The latest fix received, else the host's newest last-known fix. */
    public SFLocation getLastLocation() {
        if (location != null) {
            return location;
        }
        LocationManager manager = locationManager();
        if (manager == null || !hasPermission()) {
            return null;
        }
        Location newest = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (newest == null || known.getTime() > newest.getTime())) {
                    newest = known;
                }
            }
        } catch (SecurityException ignored) {
        }
        return newest == null ? null : new SFLocation(newest);
    }

    public SFLocation getCachedLocation() {
        return getLastLocation();
    }

    /** Fixes collected for the uploader and not yet sent. */
    public List<SFLocation> getLocationCache() {
        return locationCache;
    }

    @Override
    public void onLocationChanged(Location fix) {
        SFLocation sfLocation = new SFLocation(fix);
        location = sfLocation;
        LocationUploader currentUploader = uploader;
        if (currentUploader != null && currentUploader.needUpload()) {
            locationCache.add(sfLocation);
            currentUploader.onLocationUpload(locationCache, uploadListener);
        }
        for (LocationListener listener : listeners) {
            listener.onReceivedLocation(sfLocation);
        }
        for (LocationListener listener : singleListeners) {
            singleListeners.remove(listener);
            if (!listeners.contains(listener)) {
                listener.onReceivedLocation(sfLocation);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        LocationManager manager = locationManager();
        if (manager != null && enabledProviders(manager).isEmpty()) {
            dispatchError(LocateErrorType.LOCATE_SERVICE_DISABLED, "定位服务未开启");
        }
    }

    private void dispatchError(LocateErrorType type, String message) {
        Log.w(TAG, "locate error " + type + ": " + message);
        for (LocationListener listener : listeners) {
            listener.onLocateError(type, message);
        }
        LocationUploader currentUploader = uploader;
        if (currentUploader != null && !listeners.contains(currentUploader)) {
            currentUploader.onLocateError(type, message);
        }
    }

    private LocationManager locationManager() {
        return context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean hasPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private static List<String> enabledProviders(LocationManager manager) {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }
}
