package com.solrodor.mapsdk.location;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.amap.api.location.AMapLocation;
import com.solrodor.util.DateUtils;

import java.util.List;
import java.util.Locale;

/**
 * One fix from the host's location service: position, accuracy radius in metres, speed in km/h and
 * the fix time as text (DateUtils format).
 */
public class SFLocation {

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final float speed;
    private final String timeStr;
    private final Location source;
    private AMapLocation aMapLocation;

    public SFLocation(Location location) {
        this.source = location;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.getAccuracy();
        // Location gives m/s; SFLocation speaks km/h.
        this.speed = location.getSpeed() * 3.6f;
        long time = location.getTime() > 0 ? location.getTime() : System.currentTimeMillis();
        this.timeStr = DateUtils.formatTime(time);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public float getSpeed() {
        return speed;
    }

    public String getTimeStr() {
        return timeStr;
    }

    public String getAddrStr() {
        return getAMapLocation().getAddress();
    }

    public String getCity() {
        return getAMapLocation().getCity();
    }

    /**
     * The fix with its place names, reverse-geocoded by the host's Geocoder on first use (on the
     * calling thread); names stay empty where the host has no geocoder or it finds nothing.
     */
    public synchronized AMapLocation getAMapLocation() {
        if (aMapLocation == null) {
            AMapLocation result = new AMapLocation(source);
            if (Geocoder.isPresent() && SFLocationManager.getContext() != null) {
                try {
                    List<Address> list = new Geocoder(SFLocationManager.getContext(), Locale.getDefault())
                            .getFromLocation(latitude, longitude, 1);
                    if (list != null && !list.isEmpty()) {
                        Address address = list.get(0);
                        result.setProvince(address.getAdminArea());
                        result.setCity(address.getLocality());
                        result.setAddress(address.getAddressLine(0));
                    }
                } catch (Exception ignored) {
                }
            }
            aMapLocation = result;
        }
        return aMapLocation;
    }
}
