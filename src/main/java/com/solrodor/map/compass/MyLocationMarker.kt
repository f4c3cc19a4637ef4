/*
 * Keeps one rotating marker on an AMap at the device's position: fixes from SFLocationManager move
 * it, and azimuth from CompassSensor turns it. The constructor registers for location updates,
 * starts the location manager, seeds lastPoint from any cached fix, turns off the map's built-in
 * my-location layer and starts the compass. The marker is created only on the first received fix;
 * until then azimuth changes only update bearing, which is applied the next time the marker moves.
 * stop and start pause and resume only the compass, while destroy removes the marker and the
 * location listener.
 */
package com.solrodor.map.compass

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.solrodor.mapsdk.location.LocationError
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager

internal class MyLocationMarker(context: Context, private val map: AMap, private val iconResId: Int) : CompassSensor.OnAzimuthChangedListener, LocationListener {
    private var marker: Marker? = null
    /**
     * Latest azimuth in degrees, kept so each location update can reapply the heading.
     */
    private var bearing: Float = 0.toFloat()
    private var lastPoint: LatLonPoint? = null
    private val compassSensor: CompassSensor

    init {
        this.compassSensor = CompassSensor(context)
        SFLocationManager.getInstance().addListener(this)
        SFLocationManager.getInstance().start()
        val lastLocation = SFLocationManager.getInstance().lastLocation
        if (lastLocation != null) {
            // Seeds lastPoint from the cached fix; no marker is drawn until onReceivedLocation
            // runs.
            if (lastPoint == null) {
                lastPoint = LatLonPoint(lastLocation.latitude, lastLocation.longitude)
            }
            val latLonPoint = lastPoint
            if (latLonPoint != null) {
                latLonPoint.setLatitude(SFLocationManager.getInstance().lastLocation.latitude)
                latLonPoint.longitude = SFLocationManager.getInstance().lastLocation.longitude
            }
        }
        // Disabled so the map's own location dot does not appear alongside this marker.
        map.isMyLocationEnabled = false
        compassSensor.setListener(this)
        compassSensor.start()
    }

    private fun updateMarker(latLonPoint: LatLonPoint?, rotation: Float) {
        if (marker != null) {
            // Negated before applying; for example, azimuth 90 sets angle -90. A null point
            // changes only the rotation.
            marker!!.setRotateAngle(-rotation)
            if (latLonPoint != null) {
                marker!!.position = LatLng(latLonPoint.latitude, latLonPoint.longitude)
            }
        }
    }

    fun start() {
        compassSensor.start()
    }

    override fun onAzimuthChanged(azimuth: Float) {
        bearing = azimuth
        // Before the first fix there is no marker, so only bearing is stored.
        if (marker != null) {
            updateMarker(null, azimuth)
        }
    }

    fun stop() {
        compassSensor.stop()
    }

    fun destroy() {
        if (marker != null) {
            marker!!.remove()
        }
        SFLocationManager.getInstance().removeListener(this)
    }

    /**
     * Returns a newly added marker when none exists, leaving the caller to store it. Otherwise it
     * moves and rotates the existing marker and returns it.
     */
    private fun ensureMarker(latLonPoint: LatLonPoint): Marker? {
        // Locks on the RouteMapController class object, so it contends with any other code
        // synchronizing on that class.
        synchronized(RouteMapController::class) {
            val result: Marker?
            if (marker == null) {
                // Anchored at its centre and given the largest z-index so it draws above other map
                // overlays.
                result = map.addMarker(MarkerOptions().anchor(0.5f, 0.5f).position(LatLng(latLonPoint.latitude, latLonPoint.longitude)).zIndex(Float.MAX_VALUE).icon(BitmapDescriptorFactory.fromResource(iconResId)))
            } else {
                updateMarker(latLonPoint, bearing)
                result = marker
            }
            return result
        }
    }

    override fun onLocateError(locationError: LocationError?, message: String?) {
    }

    override fun onReceivedLocation(sfLocation: SFLocation?) {
        if (sfLocation != null) {
            // One LatLonPoint is reused and updated in place after the first fix.
            if (lastPoint == null) {
                lastPoint = LatLonPoint(sfLocation.latitude, sfLocation.longitude)
            } else {
                lastPoint?.latitude = sfLocation.latitude
                lastPoint?.longitude = sfLocation.longitude
            }
            if (marker == null) {
                // The new marker starts without rotation; bearing is applied on the next fix or
                // azimuth change.
                marker = ensureMarker(lastPoint!!)
            } else {
                updateMarker(lastPoint, bearing)
            }
        }
    }
}
