/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

/** A camera change, applied to the current position and the map's size in pixels. */
public abstract class CameraUpdate {

    abstract CameraPosition apply(CameraPosition current, int width, int height);

    /** Web Mercator x of a longitude, in pixels of a 256 px world at zoom 0. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * 256.0;
    }

    /** Web Mercator y of a latitude, in pixels of a 256 px world at zoom 0. */
    static double worldY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double rad = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(rad) + 1 / Math.cos(rad)) / Math.PI) / 2 * 256.0;
    }

    static double longitudeOf(double worldX) {
        return worldX / 256.0 * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        double n = Math.PI - 2 * Math.PI * worldY / 256.0;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    static LatLng copy(LatLng target) {
        return new LatLng(target.latitude, target.longitude);
    }
}
