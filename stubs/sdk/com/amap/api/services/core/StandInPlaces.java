/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The places the stand-in's geocoder and input tips search: a small seed, and whatever a run adds
 * with add(). Not part of the real SDK.
 */
public final class StandInPlaces {

    public static final class Place {
        public final String id;
        public final String name;
        public final String address;
        public final String district;
        public final String city;
        public final LatLonPoint point;

        Place(String id, String name, String address, String district, String city, double lat, double lng) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.district = district;
            this.city = city;
            this.point = new LatLonPoint(lat, lng);
        }
    }

    private static final List<Place> PLACES = new ArrayList<>();

    static {
        add("北京西站", "莲花池东路118号", "丰台区", "北京", 39.894910, 116.321592);
        add("天安门广场", "东长安街", "东城区", "北京", 39.903182, 116.397755);
        add("王府井大街", "王府井大街255号", "东城区", "北京", 39.914900, 116.411600);
        add("国贸大厦", "建国门外大街1号", "朝阳区", "北京", 39.909030, 116.460580);
        add("中关村大街", "中关村大街27号", "海淀区", "北京", 39.983370, 116.315770);
        add("朝阳公园", "朝阳公园南路1号", "朝阳区", "北京", 39.933440, 116.478820);
        add("人民广场", "人民大道120号", "黄浦区", "上海", 31.230416, 121.473701);
        add("陆家嘴", "世纪大道8号", "浦东新区", "上海", 31.239690, 121.499720);
    }

    public static synchronized void add(String name, String address, String district, String city, double lat, double lng) {
        PLACES.add(new Place("P" + (PLACES.size() + 1), name, address, district, city, lat, lng));
    }

    public static synchronized List<Place> all() {
        return new ArrayList<>(PLACES);
    }

    /** Great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat1 - lat2;
        double dLng = Math.toRadians(a.getLongitude() - b.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6378137.0 * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }
}
