/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps.model;

/** What markers, polylines and tile overlays tell the map that holds them (stand-in internal). */
public interface MapOverlayHost {
    void removeOverlay(Object overlay);

    void invalidateOverlays();
}
