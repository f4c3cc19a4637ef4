/*
 * Draws a riding route on an AMap view from the device's position to the first node of a MapBean,
 * keeps a rotating center marker on the device and places one marker per node. Location fixes from
 * SFLocationManager move the center marker and call refreshRoute unless a search is pending;
 * compass readings only rotate it. Nothing is planned until setRoute has run, because refreshRoute
 * needs both currentPoint and endPoint, and mapBean and padding are lateinit. When the end is
 * farther than 50 by DistanceUtil, a RouteSearch ride query runs asynchronously and
 * onRideRouteSearched redraws nodes, polyline and camera; otherwise nodes and camera are redrawn
 * at once.
 */
package com.solrodor.map.compass

import android.content.Context
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.Polyline
import com.amap.api.maps.model.PolylineOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RidePath
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.WalkRouteResult
import com.solrodor.mapsdk.location.DistanceUtil
import com.solrodor.mapsdk.location.LocateErrorType
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager

/**
 * 路线图帮助类
 */
class RouteMapController : RouteSearch.OnRouteSearchListener, CompassSensor.OnAzimuthChangedListener, com.solrodor.mapsdk.location.LocationListener {

    /**
     * Null when built with a null MapView; every map call goes through ?. so nothing is drawn
     * then.
     */
    private var aMap: AMap?
    private var mapView: MapView?
    // 路线规划
    private val routeSearch: RouteSearch
    // 路线规划图上的点
    private val pathPoints = ArrayList<LatLonPoint>()
    // 路线规划图上的节点marker
    private val nodeMarkers = ArrayList<Marker>()
    // 路线规划图上的管家路线
    private val polylines = ArrayList<Polyline>()
    // 航向角感应器
    private val orientationSensor: CompassSensor

    /**
     * The device position: one object is created on the first fix and then changed in place, so
     * the same instance sits in pathPoints and goes into route queries.
     */
    private var currentPoint: LatLonPoint? = null
    // 路线规划结束点坐标
    private var endPoint: LatLonPoint? = null
    // 路线规划数据
    private var ridePath: RidePath? = null
    // 地图路线
    private lateinit var mapBean: MapBean
    // 追踪点
    private var centerMarker: Marker? = null
    // 是否绘制了规划路线
    private var routeRequested = false

    private val context: Context
    // 自定义路线样式
    private var polylineOptions: PolylineOptions

    /**
     * Drawable resource id for the center marker, received as agentIconRes.
     */
    private val markerIconRes: Int
    // 规划路线监听
    private var callback: RouteCallback? = null

    /**
     * Set only by setRoute; the near branch of refreshRoute and onRideRouteSearched read it, so
     * setRoute must come first.
     */
    private lateinit var padding: Padding
    // 航向角
    private var bearing = 0f

    /**
     * Its colorResId and lineWidth are applied to the route line only in onRideRouteSearched.
     */
    private val polylineConfig: PolylineConfig

    constructor(context: Context, mapView: MapView?, agentIconRes: Int, callback: RouteCallback?, polylineConfig: PolylineConfig) {
        this.context = context
        this.mapView = mapView
        this.aMap = mapView?.map
        this.callback = callback
        this.markerIconRes = agentIconRes
        this.polylineConfig = polylineConfig
        this.routeSearch = RouteSearch(mapView?.context)


        SFLocationManager.getInstance().addLocationListener(this)
        SFLocationManager.getInstance().startLocation()
        val sfLocation = SFLocationManager.getInstance().lastLocation
        if (sfLocation != null) {
            // currentPoint is always null during construction, so a new point is made from the
            // last known fix.
            if (currentPoint == null) {
                currentPoint = LatLonPoint(sfLocation.latitude, sfLocation.longitude)
            }
            currentPoint?.apply {
                latitude = SFLocationManager.getInstance().lastLocation.latitude
                longitude = SFLocationManager.getInstance().lastLocation.longitude
            }
        }

        this.routeSearch.setRouteSearchListener(this)

        // The SDK's own location layer is off; the center marker shows the position instead.
        aMap?.isMyLocationEnabled = false
        polylineOptions = PolylineOptions()

        this.orientationSensor = CompassSensor(context)
        this.orientationSensor.setListener(this)
        // Started here already; startSensor calls start again after a stopSensor.
        this.orientationSensor.start()

        // With a last known fix, the center marker is drawn and the camera zooms to 14 on it;
        // otherwise the first fix in onReceivedLocation adds it.
        currentPoint?.let { currentPoint?.apply { centerMarker = addCenterMarker(LatLonPoint(this.latitude, this.longitude)) } }

    }

    private fun LatLonPoint.toSFLatLng(): LatLng {
        return LatLng(this.latitude, this.longitude)
    }

    private fun List<LatLonPoint>.toSFLatLngList(): ArrayList<LatLng> {
        val list = arrayListOf<LatLng>()
        this.forEach {
            list.add(it.toSFLatLng())
        }
        return list
    }

    /**
     * Only polylines added here are kept in polylines, which is what clearOverlays removes.
     */
    private fun addPolyline(options: PolylineOptions?) {
        aMap?.apply {
            if (options == null) {
                return
            }
            val polyline = this.addPolyline(options)
            if (polyline != null) {
                this@RouteMapController.polylines.add(polyline)
            }
        }
    }

    /**
     * A null fix is ignored; a fix moves the center marker with the last bearing (or creates it),
     * then overwrites currentPoint in place and adds it to pathPoints if absent.
     */
    override fun onReceivedLocation(sfLocation: SFLocation?) {
        sfLocation?.let {
            if (currentPoint == null) {
                currentPoint = LatLonPoint(sfLocation.latitude, sfLocation.longitude)
            }
            if (centerMarker == null) {
                // The !! holds because currentPoint was set just above when it was null.
                centerMarker = addCenterMarker(currentPoint!!)
            } else {
                updateCenterMarker(LatLonPoint(sfLocation.latitude, sfLocation.longitude), this.bearing)
            }

            currentPoint?.apply {
                this.latitude = sfLocation.latitude
                this.longitude = sfLocation.longitude
                // After setRoute, pathPoints already holds this same object, so it is not added a
                // second time.
                if (!pathPoints.contains(this)) {
                    pathPoints.add(this)
                }
            }

            // routeRequested is true only while a ride search is in flight, so a fix that arrives
            // after an answer starts another search.
            if (!routeRequested) {
                refreshRoute()
            }
        }
    }

    override fun onLocateError(type: LocateErrorType?, error: String?) {
    }

    /**
     * 航向角变化监听
     */
    override fun onAzimuthChanged(azimuth: Float) {
        // Stored so later location updates rotate the marker the same way; here the marker only
        // turns, its position stays.
        this.bearing = azimuth
        centerMarker?.apply {
            updateCenterMarker(null, bearing)
        }
    }

    /**
     * 更新中心点图标坐标
     */
    private fun updateCenterMarker(currentPoint: LatLonPoint?, floatAzimuth: Float) {
        this.centerMarker?.apply {
            this.rotateAngle = -floatAzimuth
            if (currentPoint != null) {
                centerMarker?.position = (LatLng(currentPoint.latitude, currentPoint.longitude))
            }
        }
    }

    /**
     * 更新路线图上的点数据
     */
    private fun updatePathPoints(mapBean: MapBean) {
        // Rebuilds pathPoints from every node in list order and then appends the device point, so
        // buildBounds frames both the nodes and the device.
        pathPoints.clear()
        if (mapBean.list.isNotEmpty()) {
            for (i in mapBean.list.indices) {
                val latLonPoint = LatLonPoint(mapBean.list[i].lat, mapBean.list[i].lng)
                pathPoints.add(latLonPoint)
            }
        }
        currentPoint?.let {
            if (!pathPoints.contains(it)) {
                pathPoints.add(it)
            }
        }
    }

    /**
     * 添加中心点图标
     * @param initPoint
     */
    private fun addCenterMarker(initPoint: LatLonPoint): Marker? = synchronized(RouteMapController::class) {
        // The lock is on the class object, shared by all instances. With no marker yet, the camera
        // zooms to 14 on the point and a centered marker with the highest zIndex is returned for
        // the caller to store; otherwise the existing marker is moved.
        if (centerMarker == null) {
            //更改地图当前视角大小
            aMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(initPoint!!.latitude, initPoint!!.longitude), 14f))
            // 绘制地图上的`管家`图标
            return aMap?.addMarker(MarkerOptions().anchor(0.5f, 0.5f)
                    .position(LatLng(initPoint!!.latitude, initPoint.longitude))
                    .zIndex(Float.MAX_VALUE)
                    .icon(BitmapDescriptorFactory.fromResource(markerIconRes)))
        } else {
            updateCenterMarker(initPoint, bearing)
            return centerMarker
        }
    }

    /**
     * 生成地图中的路线
     */
    private fun buildBounds(): LatLngBounds? {
        // The bounds cover every path point, then polylineOptions is refilled from ridePath's
        // steps and those points are included too.
        val bounds = LatLngBounds.builder()
        pathPoints.forEach {
            bounds.include(LatLng(it.latitude, it.longitude))
        }
        polylineOptions.points.clear()
        ridePath?.apply {
            this.steps.indices.forEach { index ->
                val step = this.steps[index]
                polylineOptions.addAll(step.polyline.toSFLatLngList())
                // All points gathered so far are included again on each step, not just this
                // step's; the resulting bounds are the same.
                polylineOptions.points.forEach {
                    bounds.include(it)
                }
            }
        }
        // 解决未获取到初始化点异常`newBounds()方法requires bounds complete`
        return try {
            // A null result here reaches zoomToBounds and is passed on unchanged to
            // newLatLngBoundsRect.
            bounds.build()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * 根据当前点与结束点的距离：如果>50,就从当前点到结束点进行骑行路线规划；否则直接绘制节点并调整地图显示区域
     */
    private fun refreshRoute() {
        // Without a device point or an end point, nothing happens and routeRequested stays as it
        // was.
        val currentPath = currentPoint ?: return
        val endPoint = endPoint ?: return
        // Set before searching so fixes arriving meanwhile do not start another query;
        // onRideRouteSearched clears it.
        routeRequested = true
        val distance = DistanceUtil.getDistance(currentPath.latitude, currentPath.longitude, endPoint.latitude, endPoint.longitude)
        // A distance of 120 sends a ride query from currentPoint to endPoint; 30 skips the search
        // and draws the nodes right away.
        if (distance > 50) {
            callback?.onRouteSearchStart()
            val fromAndTo = RouteSearch.FromAndTo(currentPath, endPoint)
            val rideRouteQuery = RouteSearch.RideRouteQuery(fromAndTo)
            routeSearch.calculateRideRouteAsyn(rideRouteQuery) //异步路径规划骑行模式查询
        } else {
            // This branch finishes at once, so the flag is cleared and the next location fix runs
            // refreshRoute again.
            routeRequested = false
            clearOverlays()
            // 添加节点图标
            addNodeMarkers()
            //设置地图可视化区域
            zoomToBounds(this.padding)
        }
    }

    private fun addNodeMarkers() {
        // Walks the nodes from last to first, so node 0, the route's end point, is added last.
        for (i in mapBean.list.indices.reversed()) {
            val mapNodeBean = mapBean.list[i]
            val marker = aMap?.addMarker(MarkerOptions().anchor(mapNodeBean.SFAnchor.horizontal, mapNodeBean.SFAnchor.vertical)
                    .position(LatLng(mapNodeBean.lat, mapNodeBean.lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(mapNodeBean.nodeIcon)))
            // The bean is kept on the marker so refreshNodeIcons can find its current bitmap.
            marker?.`object` = mapNodeBean
            marker?.let { nodeMarkers.add(it) }
        }
    }

    private fun clearOverlays() {
        // Only tracked node markers and polylines are removed; the center marker stays.
        nodeMarkers.forEach { it.remove() }
        nodeMarkers.clear()
        polylines.forEach { it.remove() }
        polylines.clear()
    }

    /**
     * MapNodeBean fields are var, so a caller can swap a node's bitmap and call this to update the
     * map without re-adding markers.
     */
    fun refreshNodeIcons() {
        nodeMarkers.forEach { marker ->
            val any = marker.`object`
            if (any is MapNodeBean) {
                val mapNodeBean = any
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(mapNodeBean.nodeIcon))
            }
        }
    }

    /**
     * Only ride queries are issued, so walk, bus and drive answers have nothing to handle.
     */
    override fun onWalkRouteSearched(walkRouteResult: WalkRouteResult?, rCode: Int) {
    }

    override fun onRideRouteSearched(rideRouteResult: RideRouteResult?, rCode: Int) {
        callback?.onRouteSearchEnd()
        routeRequested = false
        clearOverlays()
        // The node markers come back whatever the answer; only rCode 1000 draws a route (and the
        // nodes again above it). Other codes end the search without an error callback.
        addNodeMarkers()
        if (rCode == 1000) {
            if (rideRouteResult != null && rideRouteResult.paths != null) {
                if (rideRouteResult.paths.isNotEmpty()) {
                    // Only the first path is drawn.
                    ridePath = rideRouteResult.paths[0]
                    polylineOptions.points.clear()
                    // A fresh PolylineOptions gets the configured color and width before points
                    // are added.
                    polylineOptions = PolylineOptions()
                    polylineOptions.color(polylineConfig.colorResId).width(polylineConfig.lineWidth)
                    ridePath?.apply {
                        // The line runs from the device through every step's points to endPoint;
                        // two steps of 3 and 4 points give 9 vertices.
                        currentPoint?.apply { polylineOptions.add((LatLng(this.latitude, this.longitude))) }
                        for (i in this.steps.indices) {
                            val step = this.steps[i]
                            polylineOptions.addAll(step.polyline.toSFLatLngList())
                        }
                        endPoint?.apply { polylineOptions.add(LatLng(this.latitude, this.longitude)) }
                    }
                    clearOverlays()
                    addPolyline(polylineOptions)
                    addNodeMarkers()
                    // buildBounds refills polylineOptions from the steps alone, so afterwards it
                    // no longer holds the device and end vertices.
                    zoomToBounds(this.padding)
                }
            }
            // An error is reported only for a null result or null paths. An empty paths list
            // draws no route and reports nothing.
            if (rideRouteResult == null || rideRouteResult.paths == null) {
                callback?.onRouteSearchError("没有搜索到相关数据！")
            }
        }
    }

    override fun onBusRouteSearched(busRouteResult: BusRouteResult?, rCode: Int) {
    }

    override fun onDriveRouteSearched(driveRouteResult: DriveRouteResult?, rCode: Int) {
    }

    fun setRoute(bean: MapBean, padding: Padding) {

        // mapBean and padding are stored even for an empty list, which otherwise changes nothing
        // and leaves the earlier endPoint and overlays in place.
        this.mapBean = bean
        this.padding = padding
        if (this.mapBean.list.isNotEmpty()) {
            // Cleared so this call can start a search even while an earlier one has not answered.
            routeRequested = false
            val route = bean.list[0]
            //如果目的地坐标电信还没有实例化，就实例化该实例，否则使用原来的实例
            if (endPoint == null) {
                endPoint = LatLonPoint(route.lat, route.lng)
            }
            // Node 0's coordinates are copied into the existing endPoint object, then pathPoints
            // is rebuilt and refreshRoute runs.
            endPoint?.apply {
                // 更新规划路线的终点坐标
                this.longitude = route.lng
                this.latitude = route.lat
                //更新规划路线点，并且开始绘制
                updatePathPoints(bean)
                //根据当前的数据进行绘制地图上的路线和当前点的坐标
                refreshRoute()
            }
        }
    }

    /**
     * 放大地图显示区域到规划路线
     */
    fun zoomToBounds(padding: Padding) {
        // buildBounds runs on each call, so the frame follows the current pathPoints and ridePath
        // steps.
        aMap?.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(buildBounds(), padding.paddingLeft, padding.paddingRight, padding.paddingTop, padding.paddingBottom))
    }

    fun startSensor() {
        this.orientationSensor.start()
    }

    /**
     * The sensor is stopped only here; destroy leaves it running.
     */
    fun stopSensor() {
        this.orientationSensor.stop()
    }

    /**
     * The MapView reference and the location listener are dropped and node markers and polylines
     * removed; aMap and the center marker are kept.
     */
    fun destroy() {
        mapView = null
        clearOverlays()
        SFLocationManager.getInstance().removeLocationListener(this)
    }

}
