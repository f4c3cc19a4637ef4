/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.geocoder;

/** Result of a forward geocode; the app only receives it in a callback it leaves empty. */
public class GeocodeResult {
}
