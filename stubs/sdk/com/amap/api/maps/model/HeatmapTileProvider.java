/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Heat-map data: weighted points, a radius in pixels and a gradient; the map view draws it. */
public class HeatmapTileProvider implements TileProvider {
    private final List<WeightedLatLng> data;
    private final int radius;
    private final Gradient gradient;
    private final double maxIntensity;

    private HeatmapTileProvider(Builder builder) {
        this.data = new ArrayList<>(builder.data);
        this.radius = builder.radius;
        this.gradient = builder.gradient;
        double max = 0;
        for (WeightedLatLng point : data) max = Math.max(max, point.intensity);
        this.maxIntensity = max;
    }

    public List<WeightedLatLng> getData() {
        return data;
    }

    public int getRadius() {
        return radius;
    }

    /** Colour of a point, by its intensity relative to the strongest point. */
    public int colorOf(WeightedLatLng point) {
        double relative = maxIntensity > 0 ? point.intensity / maxIntensity : 1;
        return gradient != null ? gradient.colorAt(relative) : Color.RED;
    }

    public static class Builder {
        private final List<WeightedLatLng> data = new ArrayList<>();
        private int radius = 12;
        private Gradient gradient;

        public Builder weightedData(Collection<WeightedLatLng> points) {
            data.clear();
            data.addAll(points);
            return this;
        }

        public Builder radius(int radius) {
            this.radius = radius;
            return this;
        }

        public Builder gradient(Gradient gradient) {
            this.gradient = gradient;
            return this;
        }

        public HeatmapTileProvider build() {
            return new HeatmapTileProvider(this);
        }
    }
}
