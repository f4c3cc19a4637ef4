/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps.model;

/** Colours of a heat map and the intensity (0..1) each starts at. */
public class Gradient {
    private final int[] colors;
    private final float[] startPoints;

    public Gradient(int[] colors, float[] startPoints) {
        this.colors = colors;
        this.startPoints = startPoints;
    }

    /** The colour of the highest start point not above the intensity, else the first colour. */
    public int colorAt(double intensity) {
        int color = colors[0];
        for (int i = 0; i < colors.length && i < startPoints.length; i++) {
            if (intensity >= startPoints[i]) color = colors[i];
        }
        return color;
    }
}
