/*
 * Shows an AMap map with the rider's route for the order handed to start(), along with address
 * panels, a call button and a button that opens an external-navigation popup. In onCreate the
 * activity registers for location updates, inflates the layout and runs initViews, which sets up
 * the panels by order status and then calls initMap. Location fixes and the map-loaded callback
 * feed drawRoutes. drawRoutes rebuilds routeSegments and asks planRoute to hand them to
 * RouteController. The followLocation flag makes that happen once per arming, and the locate
 * button re-arms it.
 */
package com.solrodor.knight.navigation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MapNavigationBean
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.isPendingOrWaiting
import com.solrodor.knight.ext.onAcceptedOrArrivedOrder as onAcceptedOrArrived
import com.solrodor.knight.ext.onFetchedOrArrivedUser
import com.solrodor.knight.ext.onPendingOrWaitingOrder as onPendingOrWaiting
import com.solrodor.knight.models.BusinessType
import com.solrodor.knight.models.Order
import com.solrodor.knight.navigation.map.RouteController
import com.solrodor.knight.navigation.map.RouteQueryModel
import com.solrodor.knight.navigation.map.ZoomType
import com.solrodor.knight.ext.viewToBitmap as toBitmap
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.views.MapNavigationPopup
import com.solrodor.map.compass.MapNodeBean
import com.solrodor.map.compass.MyLocationMarker
import com.solrodor.map.compass.SFAnchor
import com.solrodor.mapsdk.location.LocationError
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager
import java.io.File

class MapNavigationGaoDeActivity : BaseActivity<LifecycleCallback>(), LocationListener, AMap.OnMapLoadedListener {

    companion object {

        /**
         * Set by start() just before the activity launches and cleared in onDestroy when the
         * instance finishes for good and no newer order was set. The order is not carried in the
         * intent, so an instance recreated after process death finds it null and shows no order
         * details or routes.
         */
        private var currentOrder: Order? = null

        /**
         * Stores the order in the companion before launching, because the new instance reads it
         * when it is constructed (ownOrder) and throughout its life.
         */
        fun start(
            context: Context,
            order: Order
        ) {
            currentOrder = order
            context.startActivity(
                Intent(context, MapNavigationGaoDeActivity::class.java)
            )
        }
    }

    /**
     * Assigned in onCreate before initViews, so initMap and every lifecycle forwarder can use it.
     */
    private lateinit var mMapView: MapView

    private lateinit var mAMap: AMap

    private var locationOverlay: MyLocationMarker? = null

    private lateinit var riderRouteManager: RouteController

    /**
     * Rebuilt from scratch by each drawRoutes call and passed whole to RouteController.planRoutes.
     */
    private val routeSegments = ArrayList<RouteQueryModel>()

    /**
     * Start point of the first route leg; planRoute does nothing while this is null. Only replaced
     * while followLocation is true, or from the last known fix when the map loads.
     */
    private var myLocation: LatLonPoint? = null

    /**
     * Starts true so the first usable position plans routes. planRoute clears it, so later fixes
     * stop replanning until the locate button sets it again.
     */
    private var followLocation = true

    private var navigationPopup: MapNavigationPopup? = null

    /**
     * Newest fix from every location update, mutated in place after the first. The locate button
     * replans from it, and does nothing before any fix arrives.
     */
    private var lastLocation: LatLonPoint? = null

    /**
     * Captures the companion order at construction so onDestroy can tell, by identity, whether the
     * companion still holds this instance's order or one set for a newer launch.
     */
    private val ownOrder: Order? = currentOrder


    /**
     * Before pickup it builds two legs: position to shop with fetch markers at zIndex 40, then
     * shop to user with send markers at zIndex 20. After pickup it builds one leg, position to
     * user. Each MapNodeBean gets a bitmap from a freshly created View. With no current order
     * nothing is built or planned.
     */
    private fun drawRoutes(position: LatLonPoint) {
        currentOrder?.let { order ->
            routeSegments.clear()
            if (order.isFetchedOrArrivedUser) {
                // 已取餐
                routeSegments += RouteQueryModel(
                    MapNodeBean(position.latitude, position.longitude, createSendNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 20.0F),
                    MapNodeBean(order.user_lat, order.user_lng, createSendNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 20.0F),
                    resources.getColor(R.color.color_00C289),
                    12, 10F, isSend = true, zoomType = ZoomType.Send
                )
            } else {
                // 未取餐
                routeSegments += RouteQueryModel(
                    MapNodeBean(position.latitude, position.longitude, createFetchNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 40.0F),
                    MapNodeBean(order.shop_lat, order.shop_lng, createFetchNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 40.0F),
                    resources.getColor(R.color.color_F94C09),
                    12, 30F, isSend = false,
                    zoomType = if (order.isPendingOrWaiting) ZoomType.All else ZoomType.Fetch
                )
                // The second leg starts at the shop rather than at the rider, so the delivery part
                // of the trip is visible before pickup.
                routeSegments += RouteQueryModel(
                    MapNodeBean(order.shop_lat, order.shop_lng, createSendNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 20.0F),
                    MapNodeBean(order.user_lat, order.user_lng, createSendNode().toBitmap(), SFAnchor(0.5f, 0.5f), zIndex = 20.0F),
                    resources.getColor(R.color.color_00C289),
                    12, 10F, isSend = true, zoomType = ZoomType.Send
                )
            }
            // May be a no-op: planRoute returns when myLocation is null or followLocation is
            // already false.
            planRoute()
        }
    }

    /**
     * Used for pending/waiting orders. It reveals the start-navigation button and hides the user
     * description line. For JiSong orders the shop address goes into the name view and the
     * description is hidden; other orders show shop name and address.
     */
    private fun showOrderDetails(order: Order) {
        findViewById<FrameLayout>(ViewIds.startNavigationLayout).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.sendDescTv).visibility = View.GONE
        findViewById<TextView>(ViewIds.sendNameTv).text = order.user_address
        if (order.order_style != BusinessType.JiSong.value) {
            findViewById<TextView>(ViewIds.fetchNameTv).text = order.shop_name
            findViewById<TextView>(ViewIds.fetchDescTv).text = order.shop_address
            findViewById<TextView>(ViewIds.fetchDescTv).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.fetchNameTv).text = order.shop_address
            findViewById<TextView>(ViewIds.fetchDescTv).visibility = View.GONE
        }
    }

    /**
     * Unlike showOrderDetails, JiSong orders here get a description of shortened shop name plus
     * masked shop phone, and the description is always shown.
     */
    private fun showShopDetails(order: Order) {
        if (order.order_style != BusinessType.JiSong.value) {
            findViewById<TextView>(ViewIds.fetchNameTv).text = order.shop_name
            findViewById<TextView>(ViewIds.fetchDescTv).text = order.shop_address
        } else {
            findViewById<TextView>(ViewIds.fetchNameTv).text = order.shop_address
            findViewById<TextView>(ViewIds.fetchDescTv).text = OrderDisplayHelper.shortenName(order.shop_name) + " " +
                        OrderDisplayHelper.maskPhone(order.shop_phone)
        }
        findViewById<TextView>(ViewIds.fetchDescTv).visibility = View.VISIBLE
    }

    /**
     * The description line carries a shortened user name and a masked user phone, joined by a
     * space.
     */
    private fun showSendDetails(order: Order) {
        findViewById<TextView>(ViewIds.sendNameTv).text = order.user_address
        findViewById<TextView>(ViewIds.sendDescTv).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.sendDescTv).text =
                OrderDisplayHelper.shortenName(order.user_name) + " " +
                        OrderDisplayHelper.maskPhone(order.user_phone)
    }

    private fun initViews() {
        findViewById<FrameLayout>(ViewIds.backLayout).setOnClickListener { finish() }
        // On API 19 and above the back button is pushed down by the status bar height; below that
        // the margin is reset to 0.
        val layoutParams = findViewById<FrameLayout>(ViewIds.backLayout).layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(this)
        } else {
            layoutParams.topMargin = 0
        }
        findViewById<FrameLayout>(ViewIds.backLayout).layoutParams = layoutParams
        // The whole navigation area forwards taps to the start-navigation button, so both share
        // one handler.
        findViewById<FrameLayout>(ViewIds.navigationLayout).setOnClickListener {
            findViewById<FrameLayout>(ViewIds.startNavigationLayout).performClick()
        }
        findViewById<FrameLayout>(ViewIds.startNavigationLayout).setOnClickListener {
            StatUtils.recordEvent(it.context, "navpg.benji click")
            // The popup is created and bound only on the first tap. Later taps reuse it with the
            // order state from that moment. With no current order it is created unbound but still
            // shown.
            if (navigationPopup == null) {
                navigationPopup = MapNavigationPopup()
                currentOrder?.let {
                    val bean = MapNavigationBean().apply {
                        // After pickup the destination is the user (state 1); otherwise it is the
                        // shop (state 2).
                        if (it.isFetchedOrArrivedUser) {
                            state = 1
                            address = it.user_address
                            name = it.user_name
                            latitude = it.user_lat
                            longitude = it.user_lng
                        } else {
                            state = 2
                            address = it.shop_address
                            name = it.shop_name
                            latitude = it.shop_lat
                            longitude = it.shop_lng
                        }
                    }
                    navigationPopup?.bind(this, bean)
                }
            }
            navigationPopup?.show(window.decorView, 0, 0, 0)
        }
        val order = currentOrder
        if (null != order) {
            // Pending/waiting shows both address rows and no bottom bar. Accepted/arrived shows
            // the shop row and the bottom bar. Fetched/arrived-user shows the user row and the
            // bottom bar.
            findViewById<LinearLayout>(ViewIds.fetchAddressLayout).visibility =
                if (order.isPendingOrWaiting || order.isAcceptedOrArrived) View.VISIBLE else View.GONE
            findViewById<LinearLayout>(ViewIds.sendAddressLayout).visibility =
                if (order.isPendingOrWaiting || order.isFetchedOrArrivedUser) View.VISIBLE else View.GONE
            findViewById<RelativeLayout>(ViewIds.bottomLayout).visibility =
                if (order.isAcceptedOrArrived || order.isFetchedOrArrivedUser) View.VISIBLE else View.GONE
            // The call button is wired only when the bottom bar is visible. Accepted/arrived opens
            // the dialer with the shop phone; otherwise the user is called through CallHelper with
            // the order id.
            if (order.isAcceptedOrArrived || order.isFetchedOrArrivedUser) {
                findViewById<FrameLayout>(ViewIds.callLayout).setOnClickListener {
                    if (order.isAcceptedOrArrived) {
                        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.shop_phone}"))
                        startActivity(intent)
                    } else {
                        CallHelper.call(this, order.order_id, order.user_phone, "javaClass")
                    }
                }
            }
            order.onPendingOrWaiting {
                showOrderDetails(order)
            }
            order.onAcceptedOrArrived {
                showShopDetails(order)
            }
            order.onFetchedOrArrivedUser {
                showSendDetails(order)
            }
        }
        // Must run after setContentView and mMapView.onCreate in onCreate, since it reads
        // mMapView.map.
        initMap()
    }

    /**
     * Each call returns a new View, so every node bitmap comes from its own view.
     */
    private fun createFetchNode(): View {
        return View(this).apply {
            setBackgroundResource(R.drawable.shape_map_fetch_node)
        }
    }

    private fun createSendNode(): View {
        return View(this).apply {
            setBackgroundResource(R.drawable.shape_map_send_node)
        }
    }

    /**
     * The RouteController callback hides the loading indicator that planRoute shows. The custom
     * style is applied only when external storage is available and the style file exists. The
     * built-in location layer is turned off in favour of the MyLocationMarker overlay.
     */
    private fun initMap() {
        mAMap = mMapView.map
        mAMap.setOnMapLoadedListener(this)
        // 路线管理
        riderRouteManager = RouteController(this, mAMap) { hideLoading() }
        // 加载地图个性化样式
        if (DeviceInfo.isSdCardAvailable()) {
            val customStylePath = DeviceInfo.getExternalStoragePath() + "/examplecorp/knight/amap/style.data"
            val customStyleFile = File(customStylePath)
            if (customStyleFile.exists()) {
                mAMap.setCustomMapStylePath(customStylePath)
                mAMap.setMapCustomEnable(true)
            }
        }
        // 设置参数
        mAMap.uiSettings.isZoomControlsEnabled = false
        mAMap.uiSettings.isRotateGesturesEnabled = false
        mAMap.setMyLocationEnabled(false)
        locationOverlay = MyLocationMarker(this, mAMap, R.drawable.icon_map_mylocation)
        // 添加监听
        findViewById<ImageView>(ViewIds.mLocationImg).setOnClickListener {
            // Re-arms following and replans from the newest fix; planRoute then clears following
            // again.
            lastLocation?.let {
                followLocation = true
                drawRoutes(it)
            }
        }
    }

    /**
     * Clearing followLocation before planning means further location fixes cannot trigger another
     * plan until the locate button re-arms it. The zoom is chosen by status: pending/waiting gives
     * All, accepted/arrived gives Fetch, anything else gives Send. The shop position is always
     * passed as the LatLng.
     */
    private fun planRoute() {
        myLocation ?: return
        if (followLocation) {
            followLocation = false
            currentOrder?.let { order ->
                showLoading()
                val zoomType = if (order.isPendingOrWaiting) ZoomType.All
                else if (order.isAcceptedOrArrived) ZoomType.Fetch else ZoomType.Send
                riderRouteManager.planRoutes(routeSegments, LatLng(order.shop_lat, order.shop_lng), zoomType)
            }
        }
    }

    /**
     * No presenter is used; the base class receives null.
     */
    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    /**
     * Location delivery is started before the layout exists. setContentView must precede the view
     * lookups, and mMapView.onCreate must precede initViews/initMap.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        SFLocationManager.getInstance().addListener(this@MapNavigationGaoDeActivity)
        SFLocationManager.getInstance().start()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_navigation_gaode_layout)
        mMapView = findViewById(R.id.mMapView) as MapView
        mMapView.onCreate(savedInstanceState);
        initViews()
    }

    /**
     * The companion order is cleared only when the activity finishes for good (not a configuration
     * change) and still holds this instance's order. A newer start() therefore keeps its order.
     */
    override fun onDestroy() {
        super.onDestroy()
        locationOverlay?.destroy()
        riderRouteManager.release()
        if (!isChangingConfigurations && currentOrder === ownOrder) {
            currentOrder = null
        }
        mMapView.onDestroy()
        SFLocationManager.getInstance().removeListener(this@MapNavigationGaoDeActivity)
    }

    /**
     * Errors are ignored; routes simply wait for the next successful fix.
     */
    override fun onLocateError(error: LocationError?, description: String?) {}

    /**
     * Seeds myLocation from the manager's last known fix so routes can appear before a new update
     * arrives. If there is no fix, it waits for onReceivedLocation.
     */
    override fun onMapLoaded() {
        SFLocationManager.getInstance().lastLocation?.let {
            myLocation = LatLonPoint(it.latitude, it.longitude)
            if (followLocation) {
                drawRoutes(myLocation!!)
            }
        }
    }

    /**
     * Forwards pause to the map and stops the location marker; onResume restarts both.
     */
    override fun onPause() {
        super.onPause()
        mMapView.onPause()
        locationOverlay?.stop()
    }

    /**
     * Example: after the first plan followLocation is false, so the next fixes only move
     * lastLocation. Tapping locate sets it true and replans from lastLocation.
     */
    override fun onReceivedLocation(location: SFLocation?) {
        location?.let {
            if (null == lastLocation) {
                lastLocation = LatLonPoint(it.latitude, it.longitude)
            } else {
                lastLocation?.setLatitude(it.latitude)
                lastLocation?.setLongitude(it.longitude)
            }
            if (followLocation) {
                myLocation = LatLonPoint(it.latitude, it.longitude)
                drawRoutes(myLocation!!)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        locationOverlay?.start()
    }

    /**
     * Lets the MapView persist its own state into the same bundle it receives in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }
}
