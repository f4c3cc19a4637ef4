/*
 * Plans cycling routes through the map's route search and draws them only once every answer has
 * arrived. planRoutes resets the previous batch, stores each query under its FromAndTo key and
 * starts an asynchronous ride search for it. onRideRouteSearched marks the matching query
 * finished, wraps its first path in a RideRouteOverlay and calls drawMarkersAndZoom. That method
 * waits for the whole batch, then calls onComplete, draws the routes with distance labels at their
 * end nodes and animates the camera to bounds chosen by zoomType. After release clears the map,
 * later results build no overlays and nothing is drawn.
 */
package com.solrodor.knight.navigation.map

import android.content.Context
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.route.BusRouteResult
import com.amap.api.services.route.DriveRouteResult
import com.amap.api.services.route.RideRouteResult
import com.amap.api.services.route.RouteSearch
import com.amap.api.services.route.RouteSearch.FromAndTo
import com.amap.api.services.route.RouteSearch.OnRouteSearchListener
import com.amap.api.services.route.RouteSearch.RideRouteQuery
import com.amap.api.services.route.WalkRouteResult
import com.solrodor.knight.R
import com.solrodor.knight.ext.viewToBitmap as toBitmap
import com.solrodor.knight.navigation.map.ride.RideRouteOverlay
import com.solrodor.map.compass.Padding
import com.solrodor.util.DensityUtils
import java.text.DecimalFormat
import java.util.Collections

class RouteController(
    private val context: Context,
    map : AMap,
    private val onComplete : () -> Unit
) : OnRouteSearchListener{

    /**
     * Keeps at most one decimal digit with no trailing zero, e.g. 2345 m becomes "2.3 km" and 2000
     * m becomes "2 km".
     */
    private val distanceFormat = DecimalFormat("#######.#")

    /**
     * Fetch point of the latest planRoutes call; it is added to the bounds for the All and Fetch
     * zoom types.
     */
    private var startLatLng : LatLng? = null
    /**
     * Only set when a single query is planned; the old marker is removed before a new one is
     * added.
     */
    private var fetchMarker : Marker? = null

    private val routeSearch = RouteSearch(context).apply {
        setRouteSearchListener(this@RouteController)
    }

    /**
     * The search callback finds its query again by looking up the result's rideQuery.fromAndTo
     * here.
     */
    private val routeQueries = HashMap<FromAndTo,RouteQueryModel>()
    private val overlays = ArrayList<RideRouteOverlay>()
    private val routeModels = ArrayList<RouteModel>()

    private var zoomType : ZoomType = ZoomType.All

    /**
     * Nullable so release can drop the map; routes that finish afterwards bail out when they find
     * no map.
     */
    private var map : AMap? = map

    private fun drawMarkersAndZoom(){
        // Drawing waits until every queued query has finished loading. Until then this returns
        // without drawing.
        if(routeQueries.values.any { !it.isLoadFinish }){
            return
        }
        //完成加载
        onComplete()
        // Sorts by ascending zIndex so lower routes are drawn first; the difference is truncated
        // to Int, so 1.0 and 1.5 compare as equal.
        Collections.sort(routeModels, byZIndex)
        for(it in routeModels){
            it.overLay.draw()
            val layout = if(it.queryModel.isSend){
                R.layout.map_marker_send_layout
            } else{
                R.layout.map_marker_fetch_layout
            }
            val view = View.inflate(it.overLay.context,layout,null) as TextView
            val iconDp = DensityUtils.dp2px(it.overLay.context,20f)
            // Exactly 1000 still shows as "1000 m"; only values above it switch to kilometres.
            view.text = if(it.distance > 1000){
                distanceFormat.format(it.distance / 1000) + " km"
            } else{
                distanceFormat.format(it.distance) + " m"
            }
            val bit = view.toBitmap()
            val option = MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(bit))
                    .zIndex(if(it.queryModel.isSend) 40f else 50f)
                    .position(LatLng(it.queryModel.endNode.lat,it.queryModel.endNode.lng))
                    .anchor(iconDp.toFloat() / bit.width,0.95f)
            it.overLay.addMarkerAndTrack(option)
        }
        val b = LatLngBounds.builder()
        for(index in overlays.indices){
            val overlay = overlays[index]
            // An overlay counts toward the bounds when its own zoomType matches the controller's,
            // or when the controller uses All.
            if(zoomType == overlay.model.zoomType || zoomType == ZoomType.All){
                overlay.includeBounds(b)
            }
            // The fetch point is included again on every pass; adding the same point more than
            // once leaves the bounds unchanged.
            if(zoomType == ZoomType.All || zoomType == ZoomType.Fetch){
                if(startLatLng != null){
                    b.include(startLatLng)
                }
            }
            // The camera animates once, on the last overlay, after all bounds are collected; with
            // no overlays there is no animation.
            if(index == overlays.size - 1){
                overlay.animateToBounds(Padding(70,100,70,180),b.build())
            }
        }
    }

    fun release(){
        map = null
    }

    /**
     * Overlays of the previous batch are cleared through routeModels, which holds the same overlay
     * objects as the overlays list.
     */
    fun planRoutes(list: List<RouteQueryModel>,fetchLatLng: LatLng,zoomType : ZoomType) {
        routeQueries.clear()
        this.overlays.clear()
        this.zoomType = zoomType
        this.routeModels.apply {
            forEach {
                it.overLay.clear()
            }
            clear()
        }
        startLatLng = fetchLatLng
        list.forEach {
            val start = LatLonPoint(it.startNode.lat, it.startNode.lng)
            val end = LatLonPoint(it.endNode.lat,it.endNode.lng)
            val fromAndTo = FromAndTo(start, end)
            val query = RideRouteQuery(fromAndTo)
            routeQueries[fromAndTo] = it
            routeSearch.calculateRideRouteAsyn(query)
        }
        // The fetch-point marker uses zIndex 11, which keeps it beneath the route labels at 40 and
        // 50.
        if(list.size == 1){
            fetchMarker?.remove()
            val view = View.inflate(context,
                    R.layout.map_marker_fetched_layout,
                    null)
            fetchMarker = map?.addMarker(MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromBitmap(
                            view.toBitmap()
                    ))
                    .position(fetchLatLng)
                    .anchor(0.5f,1f)
                    .zIndex(11f))
        }
    }

    override fun onBusRouteSearched(p0: BusRouteResult?, p1: Int) {

    }

    override fun onDriveRouteSearched(p0: DriveRouteResult?, p1: Int) {

    }

    /**
     * A null result marks no query as finished, so the rest of its batch waits for it.
     */
    override fun onRideRouteSearched(it: RideRouteResult?, status: Int) {
        if(it == null){
            return
        }
        // The status is not checked; a search with no paths still counts as finished, so the other
        // routes can still be drawn.
        val routeQueryModel = routeQueries[it.rideQuery?.fromAndTo]
        routeQueryModel?.isLoadFinish = true
        val paths = it.paths
        if(paths?.isNotEmpty() == true && routeQueryModel != null){
            val riderPath = paths[0]
            // Only the first path is used, and if the map has been released the method returns
            // before storing or drawing anything.
            val oveLay = RideRouteOverlay(context,map ?: return,paths[0],
                    routeQueryModel
            )
            overlays.add(oveLay)
            routeModels.add(RouteModel(routeQueryModel,
                    oveLay,riderPath.distance))
        }
        // Results whose query is no longer stored, for example from a batch that planRoutes has
        // replaced, trigger no drawing.
        if(routeQueryModel != null){
            drawMarkersAndZoom()
        }

    }

    override fun onWalkRouteSearched(p0: WalkRouteResult?, p1: Int) {

    }

    companion object {
        private val byZIndex = Comparator<RouteModel> { c1, c2 ->
            (c1.queryModel.zIndex - c2.queryModel.zIndex).toInt()
        }
    }

}
