/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ride route planning without the maker's road data: the path goes straight from the start to the
 * end in one step, its polyline holding a point about every 100 m; its distance is the great-circle
 * length and its duration that distance at a riding speed of 15 km/h. The answer (code 1000) is
 * posted to the main thread.
 */
public class RouteSearch {

    private static final double RIDE_SPEED_MPS = 15.0 / 3.6;
    private static final double POINT_SPACING_M = 100.0;

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int rCode);

        void onDriveRouteSearched(DriveRouteResult result, int rCode);

        void onWalkRouteSearched(WalkRouteResult result, int rCode);

        void onRideRouteSearched(RideRouteResult result, int rCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class RideRouteQuery {
        private final FromAndTo fromAndTo;

        public RideRouteQuery(FromAndTo fromAndTo) {
            this.fromAndTo = fromAndTo;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnRouteSearchListener listener;

    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    public void calculateRideRouteAsyn(RideRouteQuery query) {
        LatLonPoint from = query.getFromAndTo().getFrom();
        LatLonPoint to = query.getFromAndTo().getTo();
        double distance = StandInPlaces.distance(from, to);
        int segments = Math.max(1, (int) Math.ceil(distance / POINT_SPACING_M));
        List<LatLonPoint> polyline = new ArrayList<>();
        for (int i = 0; i <= segments; i++) {
            double f = (double) i / segments;
            polyline.add(new LatLonPoint(from.getLatitude() + (to.getLatitude() - from.getLatitude()) * f,
                    from.getLongitude() + (to.getLongitude() - from.getLongitude()) * f));
        }
        RideStep step = new RideStep();
        step.setPolyline(polyline);
        step.setDistance((float) distance);
        step.setDuration((float) (distance / RIDE_SPEED_MPS));
        step.setInstruction("骑行" + Math.round(distance) + "米到达终点");
        RidePath path = new RidePath();
        path.setSteps(Collections.singletonList(step));
        path.setDistance((float) distance);
        path.setDuration(Math.round(distance / RIDE_SPEED_MPS));
        final RideRouteResult result = new RideRouteResult();
        result.setRideQuery(query);
        result.setPaths(Collections.singletonList(path));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRideRouteSearched(result, 1000);
                }
            }
        });
    }
}
