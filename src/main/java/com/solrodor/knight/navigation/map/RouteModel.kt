/*
 * Pairs a finished query with its drawn overlay and the path distance shown in its label.
 */
package com.solrodor.knight.navigation.map

import com.solrodor.knight.navigation.map.ride.RideRouteOverlay

data class RouteModel(
        val queryModel: RouteQueryModel,
        val overLay : RideRouteOverlay,
        val distance : Float) {

}
