/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.route;

import java.util.List;

public class RidePath {
    private float distance;
    private long duration;
    private List<RideStep> steps;

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public List<RideStep> getSteps() {
        return steps;
    }

    public void setSteps(List<RideStep> steps) {
        this.steps = steps;
    }
}
