/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class RideRouteResult {
    private List<RidePath> paths;
    private RouteSearch.RideRouteQuery rideQuery;

    public List<RidePath> getPaths() {
        return paths;
    }

    public void setPaths(List<RidePath> paths) {
        this.paths = paths;
    }

    public RouteSearch.RideRouteQuery getRideQuery() {
        return rideQuery;
    }

    public void setRideQuery(RouteSearch.RideRouteQuery rideQuery) {
        this.rideQuery = rideQuery;
    }

    public LatLonPoint getStartPos() {
        return rideQuery.getFromAndTo().getFrom();
    }

    public LatLonPoint getTargetPos() {
        return rideQuery.getFromAndTo().getTo();
    }
}
