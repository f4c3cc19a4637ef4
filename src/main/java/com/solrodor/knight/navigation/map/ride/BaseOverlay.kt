/*
 * Keeps track of the markers and polylines a subclass adds to an AMap, so they can all be removed
 * together or used to frame the camera. Subclasses first set the map and the route start and end
 * points through the protected setters. The add methods then place objects on that map and record
 * each one that comes back non-null. clear removes every recorded object and empties both lists.
 * includeBounds feeds the endpoints and every tracked polyline point into a bounds builder, which
 * animateToBounds can then fit with padding given in dp.
 */
package com.solrodor.knight.navigation.map.ride

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.solrodor.knight.SFKnightApplication
import com.solrodor.map.compass.Padding
import com.solrodor.util.DensityUtils

open class BaseOverlay {

    private var startPoint: LatLng? = null
    private var endPoint: LatLng? = null
    private var amap: AMap? = null

    /**
     * Only objects actually created on the map are listed here; while amap is null, the add
     * methods record nothing and return null.
     */
    private val polylines: MutableList<Polyline> = ArrayList()
    private val markers = ArrayList<Marker>()

    protected fun setAmap(amap: AMap?) {
        this.amap = amap
    }

    protected fun setStartPoint(point: LatLng?) {
        this.startPoint = point
    }

    protected fun setEndPoint(point: LatLng?) {
        this.endPoint = point
    }

    protected fun getStartPoint() = startPoint
    protected fun getEndPoint() = endPoint

    fun addMarkerAndTrack(options: MarkerOptions): Marker? {
        val marker = amap?.addMarker(options)
        if (marker != null) {
            markers.add(marker)
        }
        return marker
    }

    fun addMarker(options: MarkerOptions): Marker? {
        val marker = amap?.addMarker(options)

        if (marker != null) {
            markers.add(marker)
        }
        return marker
    }


    fun addPolyline(options: PolylineOptions) {
        val polyline = amap?.addPolyline(options)
        if (polyline != null) {
            polylines.add(polyline)
        }
    }

    public fun clear() {
        for (marker in markers) {
            marker.remove()
        }
        for (polyline in polylines) {
            polyline.remove()
        }

        // Emptying the lists after removal stops a later clear from removing the same objects
        // again, and keeps removed lines out of later bounds.
        polylines.clear()
        markers.clear()
    }

    public fun includeBounds(builder: LatLngBounds.Builder) {
        // Both endpoints must be set before this call, because they are dereferenced with !!.
        builder.include(LatLng(startPoint!!.latitude,startPoint!!.longitude))
        builder.include(LatLng(endPoint!!.latitude,endPoint!!.longitude))
        for (polyline in polylines) {
            for (lng in polyline.points) {
                builder.include(lng)
            }
        }
    }

    public fun animateToBounds(padding: Padding, latLngBounds: LatLngBounds) {
        if (amap != null) {
            try {
                // Each padding side is converted from dp to pixels; any exception from the camera
                // call is printed and swallowed.
                amap!!.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(latLngBounds,
                        DensityUtils.dp2px(SFKnightApplication.getContext(), padding.paddingLeft),
                        DensityUtils.dp2px(SFKnightApplication.getContext(), padding.paddingRight),
                        DensityUtils.dp2px(SFKnightApplication.getContext(), padding.paddingTop),
                        DensityUtils.dp2px(SFKnightApplication.getContext(), padding.paddingBottom)))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
    }

}
