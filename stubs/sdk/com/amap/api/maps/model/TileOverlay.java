/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps.model;

public final class TileOverlay {
    private final MapOverlayHost host;
    private final TileProvider tileProvider;

    public TileOverlay(MapOverlayHost host, TileOverlayOptions options) {
        this.host = host;
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        host.removeOverlay(this);
    }
}
