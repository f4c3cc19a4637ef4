/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MapOverlayHost;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a MapView: keeps the camera and every marker, polyline and tile overlay as they are
 * added (readable with getMapScreenMarkers, getPolylines, getTileOverlays); camera changes apply at
 * once and are reported to the camera listener; the my-location layer follows the host's location
 * service.
 */
public final class AMap implements MapOverlayHost {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private float minZoomLevel = 3f;
    private float maxZoomLevel = 20f;
    private boolean myLocationEnabled;
    private Location myLocation;
    private MyLocationStyle myLocationStyle;
    private float myLocationRotateAngle;
    private String customMapStylePath;
    private boolean mapCustomEnable;
    private boolean loaded;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapLoadedListener onMapLoadedListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapTouchListener onMapTouchListener;
    private final android.location.LocationListener hostLocationListener = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            if (onMyLocationChangeListener != null) {
                onMyLocationChangeListener.onMyLocationChange(location);
            }
            view.invalidate();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera, view.getWidth(), view.getHeight());
        camera = new CameraPosition(next.target, clampZoom(next.zoom), next.tilt, next.bearing);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(camera);
            onCameraChangeListener.onCameraChangeFinish(camera);
        }
        view.invalidate();
    }

    /** Moves at once; the stand-in draws no animation frames. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        view.invalidate();
        return overlay;
    }

    public List<Marker> getMapScreenMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<TileOverlay> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    @Override
    public void removeOverlay(Object overlay) {
        markers.remove(overlay);
        polylines.remove(overlay);
        tileOverlays.remove(overlay);
        view.invalidate();
    }

    @Override
    public void invalidateOverlays() {
        view.invalidate();
    }

    public float getMinZoomLevel() {
        return minZoomLevel;
    }

    public void setMinZoomLevel(float level) {
        minZoomLevel = level;
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom), camera.tilt, camera.bearing);
    }

    public float getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public void setMaxZoomLevel(float level) {
        maxZoomLevel = level;
        camera = new CameraPosition(camera.target, clampZoom(camera.zoom), camera.tilt, camera.bearing);
    }

    private float clampZoom(float zoom) {
        return Math.max(minZoomLevel, Math.min(maxZoomLevel, zoom));
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Turns the my-location layer on or off; on, it takes fixes from the host's location service. */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startMyLocation();
        } else {
            stopMyLocation();
        }
        view.invalidate();
    }

    public Location getMyLocation() {
        return myLocation;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        view.invalidate();
    }

    public void setMyLocationRotateAngle(float angle) {
        myLocationRotateAngle = angle;
        view.invalidate();
    }

    public float getMyLocationRotateAngle() {
        return myLocationRotateAngle;
    }

    public void setCustomMapStylePath(String path) {
        customMapStylePath = path;
    }

    public void setMapCustomEnable(boolean enable) {
        mapCustomEnable = enable;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        onMapLoadedListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        onMapTouchListener = listener;
    }

    /** Each touch on the map view reaches the touch listener. */
    void touched(MotionEvent event) {
        if (onMapTouchListener != null) {
            onMapTouchListener.onTouch(event);
        }
    }

    /** The first layout of the view counts as the map having loaded. */
    void notifyLoaded() {
        if (loaded) return;
        loaded = true;
        if (onMapLoadedListener != null) {
            onMapLoadedListener.onMapLoaded();
        }
    }

    void saveState(Bundle outState) {
        outState.putDouble("amap_camera_lat", camera.target.latitude);
        outState.putDouble("amap_camera_lng", camera.target.longitude);
        outState.putFloat("amap_camera_zoom", camera.zoom);
    }

    void restoreState(Bundle state) {
        if (state != null && state.containsKey("amap_camera_lat")) {
            camera = new CameraPosition(new LatLng(state.getDouble("amap_camera_lat"), state.getDouble("amap_camera_lng")),
                    state.getFloat("amap_camera_zoom"), 0f, 0f);
        }
    }

    void startMyLocation() {
        if (!myLocationEnabled) return;
        Context context = view.getContext();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int pid = Process.myPid();
        int uid = Process.myUid();
        if (manager == null
                || (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (myLocation == null || known.getTime() > myLocation.getTime())) {
                    myLocation = known;
                }
                manager.requestLocationUpdates(provider, 2000L, 0f, hostLocationListener, Looper.getMainLooper());
            }
        } catch (SecurityException ignored) {
        }
    }

    void stopMyLocation() {
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(hostLocationListener);
        }
    }

    void destroy() {
        stopMyLocation();
        markers.clear();
        polylines.clear();
        tileOverlays.clear();
    }
}
