/* Stand-in for the AMap search SDK (com.amap.api:search), whose answers come from its maker's servers, unreachable here. */
package com.amap.api.services.route;

/** Result type of a search mode the app does not use; only named in its listener. */
public class WalkRouteResult {
}
