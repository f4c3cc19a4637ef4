/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reverse geocoding against StandInPlaces: the places within the query radius, nearest first, are
 * the POIs, and the nearest one's city, district and address make the formatted address. The answer
 * (code 1000) is posted to the main thread.
 */
public final class GeocodeSearch {

    public static final String GPS = "gps";
    public static final String AMAP = "autonavi";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final List<PoiItem> pois = new ArrayList<>();
        final List<StandInPlaces.Place> near = new ArrayList<>();
        for (StandInPlaces.Place place : StandInPlaces.all()) {
            int distance = (int) StandInPlaces.distance(query.getPoint(), place.point);
            if (distance <= query.getRadius()) {
                PoiItem poi = new PoiItem(place.id, place.point, place.name, place.address);
                poi.setDistance(distance);
                pois.add(poi);
                near.add(place);
            }
        }
        Collections.sort(pois, new Comparator<PoiItem>() {
            @Override
            public int compare(PoiItem a, PoiItem b) {
                return a.getDistance() - b.getDistance();
            }
        });
        RegeocodeAddress address = new RegeocodeAddress();
        address.setPois(pois);
        address.setFormatAddress("");
        if (!pois.isEmpty()) {
            for (StandInPlaces.Place place : near) {
                if (place.id.equals(pois.get(0).getPoiId())) {
                    address.setCity(place.city);
                    address.setFormatAddress(place.city + "市" + place.district + place.address);
                }
            }
        }
        final RegeocodeResult result = new RegeocodeResult(query, address);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRegeocodeSearched(result, 1000);
                }
            }
        });
    }
}
