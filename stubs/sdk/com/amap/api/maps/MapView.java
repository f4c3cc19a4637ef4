/* Stand-in for the AMap 3D map SDK (com.amap.api:3dmap), whose renderer is native and Android-device only. */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.HeatmapTileProvider;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.WeightedLatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A plain view in place of the GL map: draws a grid, the heat-map points, the polylines, the markers
 * and the my-location point in Web Mercator around the camera target. No tiles, no gestures.
 */
public class MapView extends FrameLayout {

    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }

    public AMap getMap() {
        return map;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        map.touched(event);
        return super.dispatchTouchEvent(event);
    }

    public void onCreate(Bundle savedInstanceState) {
        map.restoreState(savedInstanceState);
    }

    public void onResume() {
        map.startMyLocation();
    }

    public void onPause() {
        map.stopMyLocation();
    }

    public void onDestroy() {
        map.destroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        map.saveState(outState);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    map.notifyLoaded();
                }
            });
        }
    }

    private float screenX(LatLng point, CameraPosition camera) {
        double scale = Math.pow(2, camera.zoom);
        return (float) ((CameraUpdate.worldX(point.longitude) - CameraUpdate.worldX(camera.target.longitude)) * scale + getWidth() / 2.0);
    }

    private float screenY(LatLng point, CameraPosition camera) {
        double scale = Math.pow(2, camera.zoom);
        return (float) ((CameraUpdate.worldY(point.latitude) - CameraUpdate.worldY(camera.target.latitude)) * scale + getHeight() / 2.0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CameraPosition camera = map.getCameraPosition();
        canvas.drawColor(Color.rgb(236, 234, 228));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(Color.rgb(220, 218, 210));
        for (int x = 0; x < getWidth(); x += 64) canvas.drawLine(x, 0, x, getHeight(), paint);
        for (int y = 0; y < getHeight(); y += 64) canvas.drawLine(0, y, getWidth(), y, paint);

        paint.setStyle(Paint.Style.FILL);
        for (TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.getTileProvider() instanceof HeatmapTileProvider) {
                HeatmapTileProvider provider = (HeatmapTileProvider) overlay.getTileProvider();
                for (WeightedLatLng point : provider.getData()) {
                    int color = provider.colorOf(point);
                    paint.setColor(Color.argb(140, Color.red(color), Color.green(color), Color.blue(color)));
                    canvas.drawCircle(screenX(point.latLng, camera), screenY(point.latLng, camera), provider.getRadius(), paint);
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : map.getPolylines()) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float x = screenX(points.get(i), camera);
                float y = screenY(points.get(i), camera);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }

        List<Marker> markers = map.getMapScreenMarkers();
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        for (Marker marker : markers) {
            if (marker.getPosition() == null) continue;
            drawIcon(canvas, marker.getIcon(), screenX(marker.getPosition(), camera), screenY(marker.getPosition(), camera),
                    marker.getAnchorU(), marker.getAnchorV(), marker.getRotateAngle());
        }

        Location myLocation = map.getMyLocation();
        if (map.isMyLocationEnabled() && myLocation != null) {
            LatLng point = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            BitmapDescriptor icon = map.getMyLocationStyle() != null ? map.getMyLocationStyle().getMyLocationIcon() : null;
            drawIcon(canvas, icon, screenX(point, camera), screenY(point, camera), 0.5f, 0.5f, map.getMyLocationRotateAngle());
        }
    }

    /** Draws an icon anchored at (x, y); a marker without an icon shows as a dot. */
    private void drawIcon(Canvas canvas, BitmapDescriptor icon, float x, float y, float anchorU, float anchorV, float rotate) {
        int width;
        int height;
        Drawable drawable = null;
        if (icon != null && icon.getBitmap() != null) {
            width = icon.getBitmap().getWidth();
            height = icon.getBitmap().getHeight();
        } else if (icon != null && icon.getResourceId() != 0) {
            drawable = getResources().getDrawable(icon.getResourceId());
            width = Math.max(1, drawable.getIntrinsicWidth());
            height = Math.max(1, drawable.getIntrinsicHeight());
        } else {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(x, y, 12f, paint);
            return;
        }
        canvas.save();
        canvas.rotate(-rotate, x, y);
        float left = x - width * anchorU;
        float top = y - height * anchorV;
        if (drawable != null) {
            drawable.setBounds((int) left, (int) top, (int) left + width, (int) top + height);
            drawable.draw(canvas);
        } else {
            canvas.drawBitmap(icon.getBitmap(), left, top, null);
        }
        canvas.restore();
    }
}
