package com.solrodor.mapsdk.location;

import android.app.Application;

/**
 * App-level entry of the location package: init(app) gives SFLocationManager the application context,
 * startLocation() starts receiving fixes.
 */
public class MapLocationManager {

    private static final MapLocationManager INSTANCE = new MapLocationManager();

    public static MapLocationManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        SFLocationManager.init(app);
    }

    public void startLocation() {
        SFLocationManager.getInstance().startLocation();
    }
}
