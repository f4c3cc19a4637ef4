/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(copy(target), zoom, current.tilt, current.bearing);
            }
        };
    }

    public static CameraUpdate changeLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(copy(target), current.zoom, current.tilt, current.bearing);
            }
        };
    }

    /**
     * Centres the bounds in the map area left inside the paddings and zooms so they fill it; before
     * the map has a size only the centre moves.
     */
    public static CameraUpdate newLatLngBoundsRect(final LatLngBounds bounds, final int paddingLeft,
                                                   final int paddingRight, final int paddingTop, final int paddingBottom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                double west = worldX(bounds.southwest.longitude);
                double east = worldX(bounds.northeast.longitude);
                double north = worldY(bounds.northeast.latitude);
                double south = worldY(bounds.southwest.latitude);
                int availableWidth = width - paddingLeft - paddingRight;
                int availableHeight = height - paddingTop - paddingBottom;
                float zoom = current.zoom;
                if (availableWidth > 0 && availableHeight > 0) {
                    double scaleX = east - west > 0 ? availableWidth / (east - west) : Double.MAX_VALUE;
                    double scaleY = south - north > 0 ? availableHeight / (south - north) : Double.MAX_VALUE;
                    double scale = Math.min(scaleX, scaleY);
                    if (scale != Double.MAX_VALUE) {
                        zoom = (float) (Math.log(scale) / Math.log(2));
                    }
                }
                double scale = Math.pow(2, zoom);
                // Shift the centre so the bounds sit in the middle of the padded area.
                double centerX = (west + east) / 2 + (paddingRight - paddingLeft) / 2.0 / scale;
                double centerY = (north + south) / 2 + (paddingBottom - paddingTop) / 2.0 / scale;
                LatLng target = new LatLng(latitudeOf(centerY), longitudeOf(centerX));
                return new CameraPosition(target, zoom, current.tilt, current.bearing);
            }
        };
    }
}
