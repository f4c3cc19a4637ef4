/*
 * Draws one cycling route from an AMap search result as a single polyline, with markers at its
 * start and end nodes. The constructor hands the map and the query model's endpoints to
 * BaseOverlay. draw then builds fresh PolylineOptions styled from the model. It appends the start
 * point, every step's points in order, and the end point, then adds the two node markers and
 * finally the line, so everything drawn is tracked for clearing and bounds.
 */
package com.solrodor.knight.navigation.map.ride

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.RidePath
import com.amap.api.services.route.RideStep
import com.solrodor.knight.navigation.map.RouteQueryModel
import com.solrodor.map.compass.MapNodeBean

class RideRouteOverlay(val context: Context, amap: AMap, private val ridePath: RidePath, val model: RouteQueryModel) : BaseOverlay() {

    /**
     * This is recreated by every draw call; using it before the first draw throws, because it is
     * lateinit.
     */
    private lateinit var mPolylineOptions: PolylineOptions

    init {
        setAmap(amap)
        setStartPoint(LatLng(model.startNode.lat,model.startNode.lng))
        setEndPoint(LatLng(model.endNode.lat,model.endNode.lng))
    }

    private fun toLatLng(point: LatLonPoint): LatLng {
        return LatLng(point.latitude, point.longitude)
    }

    private fun createNodeMarkerOptions(model: MapNodeBean): MarkerOptions {
        return MarkerOptions()
                .position(LatLng(model.lat, model.lng))
                .zIndex(model.zIndex)
                .anchor(model.SFAnchor.horizontal, model.SFAnchor.vertical)
                .icon(BitmapDescriptorFactory.fromBitmap(model.nodeIcon))
    }

    private fun toLatLngList(list: List<LatLonPoint>): ArrayList<LatLng> {
        val latLngList = ArrayList<LatLng>()
        for (point in list) {
            latLngList.add(toLatLng(point))
        }
        return latLngList
    }

    private fun appendStep(rideStep: RideStep) {
        val polyline = rideStep.polyline
        mPolylineOptions.addAll(toLatLngList(polyline))
    }

    private fun addEndpointMarkers() {
        addMarker(createNodeMarkerOptions(model.startNode))
        addMarker(createNodeMarkerOptions(model.endNode))
    }

    private fun initPolylineOptions() {
        mPolylineOptions = PolylineOptions()
        mPolylineOptions.color(model.lineColor).width(model.lineWidth.toFloat())
    }

    private fun drawPolyline() {
        addPolyline(mPolylineOptions)
    }

    public fun draw() {
        initPolylineOptions()
        try {
            val steps = ridePath.steps
            // The exact query endpoints wrap the step points so the line reaches both nodes; for
            // example, two steps of three points each give eight vertices.
            mPolylineOptions.add(getStartPoint())
            for (path in steps) {
                appendStep(path)
            }
            mPolylineOptions.add(getEndPoint())
            // Markers are added before the line, so a failure in drawPolyline still leaves both
            // markers on the map and tracked.
            addEndpointMarkers()
            drawPolyline()
        } catch (e: Throwable) {
            // Any throwable is printed and swallowed; whatever was added before the failure stays
            // tracked, but the line is drawn only if every step succeeded.
            e.printStackTrace()
        }
    }
}
