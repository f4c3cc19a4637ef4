/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

/** An icon: a bitmap, or a drawable resource the map view resolves with its own resources. */
public final class BitmapDescriptor {
    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getResourceId() {
        return resourceId;
    }
}
