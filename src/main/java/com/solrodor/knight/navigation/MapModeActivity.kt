/*
 * Screen that plots the rider's active orders on an AMap map and draws a route through them.
 * onCreate sets up the map, registers for order lists and, shortly after, asks OrderListManager
 * for one. drawOrders turns each delivered list into numbered shop or customer nodes in the shared
 * markers list, which mBean wraps and the route controller draws. A poll under id 101 then redraws
 * the nodes from the cached list until the next list arrives or onDestroy cancels the poll. Pause
 * and resume are forwarded to the map view and to the route controller's sensor.
 */
package com.solrodor.knight.navigation

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderlistModel
import com.solrodor.knight.navigation.marker.MarkerViewFactory
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.map.compass.MapBean
import com.solrodor.map.compass.MapNodeBean
import com.solrodor.map.compass.Padding
import com.solrodor.map.compass.PolylineConfig
import com.solrodor.map.compass.RouteCallback
import com.solrodor.map.compass.RouteMapController
import com.solrodor.mapsdk.location.LocationError
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.polling.PollingHelper
import com.solrodor.polling.PollingListener
import com.solrodor.util.DensityUtils
import java.io.File

public class MapModeActivity : BaseActivity<LifecycleCallback>(), LocationListener, OrderListManager.OrderListListener {

    /**
     * Lazily created cache of findViewCached lookups, keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    private lateinit var mapExtension: RouteMapController

    private lateinit var mMapView: MapView

    private lateinit var mAmap: AMap

    private lateinit var mBean: MapBean

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    private val markerHelper: MarkerViewFactory = MarkerViewFactory(this)

    private val markers: ArrayList<MapNodeBean> = ArrayList()

    /**
     * Zero-based index of the last node added by drawOrders. A value of -1 means no node yet, so
     * the first node is labelled 1.
     */
    private var nodeIndex = -1

    /**
     * Location callbacks are ignored here. The activity registers as a location listener in
     * onCreate and removes itself in onDestroy.
     */
    override fun onLocateError(error: LocationError?, message: String?) {
    }

    /**
     * Each new list replaces the cached one and restarts the redraw poll. Cancelling first leaves
     * a single poll under id 101 instead of one per load. The route is then set from mBean, whose
     * markers drawOrders has just refilled.
     */
    override fun onOrderListLoadedListener(model: OrderlistModel) {
        orderList = model
        drawOrders(model)
        PollingHelper.getInstance().cancelPolling(101)
        PollingHelper.getInstance().startPollingWithDelay(101, "",
                object : PollingListener {
                    override fun onPolling(id: Int, key: String) {
                        redraw()
                    }
                }, 0, 20000)
        val countText = findViewCached<TextView>(ViewIds.mMapModeTitle)
        countText.text = OrderListManager.getInstance().getmUnfinishOrderNum().toString()
        // The left padding comes from markerHelper.maxWidth and the other sides from fixed dp
        // values. The zoom button uses the same padding.
        mapExtension.setRoute(mBean, Padding(markerHelper.maxWidth, DensityUtils.dp2px(this, 60f),
                DensityUtils.dp2px(this, 80f),
                DensityUtils.dp2px(this, 90f)))
    }

    /**
     * Runs on each poll. It rebuilds the nodes from the last delivered list, so time descriptions
     * such as overtime text are recomputed, then refreshes the node icons without setting a new
     * route.
     */
    private fun redraw() {
        drawOrders(orderList)
        mapExtension.refreshNodeIcons()
    }

    override fun onReceivedLocation(location: SFLocation?) {
    }

    companion object {

        fun start(context: Context) {
            val intent = Intent(context, MapModeActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Refresh only requests a reload. The new list arrives through onOrderListLoadedListener,
     * which redraws the nodes and resets the route.
     */
    private fun initListeners() {
        var textView: TextView = findViewCached<TextView>(ViewIds.mExitText)
        textView.setOnClickListener {
            finish()
        }

        textView = findViewCached<TextView>(ViewIds.mRefreshText)
        textView.setOnClickListener {
            OrderListManager.getInstance().updateOrderList()
        }

        textView = findViewCached<TextView>(ViewIds.mZoomMapText)
        textView.setOnClickListener {
            mapExtension.zoomToBounds(Padding(markerHelper.maxWidth, DensityUtils.dp2px(this, 60f),
                    DensityUtils.dp2px(this, 80f),
                    DensityUtils.dp2px(this, 90f)))
        }
    }

    private fun initMap() {
        mAmap = mMapView.map
        // A custom map style is applied only when external storage is available and the style file
        // exists at the fixed path; otherwise the default style stays.
        if (DeviceInfo.isSdCardAvailable()) {
            val filePath = DeviceInfo.getExternalStoragePath() + "/solrodor/knight/amap/style.data"
            if (File(filePath).exists()) {
                mAmap.setCustomMapStylePath(filePath)
                mAmap.setMapCustomEnable(true)
            }
        }

        val uiSettings = mAmap.uiSettings
        uiSettings.isRotateGesturesEnabled = false
        mAmap.uiSettings.isZoomControlsEnabled = false

        mapExtension = RouteMapController(this@MapModeActivity, mMapView, R.drawable.icon_map_position_now,
                object : RouteCallback {
                    override fun onRouteSearchStart() {
                        showProgressDialog()
                    }

                    override fun onRouteSearchError(message: String) {
                        ToastManager.getInstance().show(message)
                    }

                    override fun onRouteSearchEnd() {
                        hideProgressDialog()
                    }

                },
                PolylineConfig(Color.parseColor("#6287E4"), DensityUtils.dp2px(this@MapModeActivity, 5f).toFloat()))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SFLocationManager.getInstance().addListener(this)
        SFLocationManager.getInstance().start()
        setContentView(R.layout.activity_map_mode_layout)
        mMapView = findViewById<MapView>(R.id.mMapView)
        // AMap's MapView gets onCreate with the saved state before initMap reads its map.
        mMapView.onCreate(savedInstanceState)
        initMap()
        initListeners()
        registerOrderListener()
        // mBean wraps the same markers list that drawOrders clears and refills, so it is built
        // only once.
        mBean = MapBean(markers)

        // The load is posted after the listener is registered and mBean exists, because the loaded
        // callback uses both.
        mMapView.postDelayed({ OrderListManager.getInstance().updateOrderList() }, 150)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> findViewCached(id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }

    override fun onDestroy() {
        super.onDestroy()
        // The poll and both listeners are removed before the map teardown. Any exception from the
        // teardown calls is printed and not rethrown.
        PollingHelper.getInstance().cancelPolling(101)
        SFLocationManager.getInstance().removeListener(this)
        OrderListManager.getInstance().removeOrderListListener(this)
        try {
            mMapView.onDestroy()
            markerHelper.clearCache()
            mapExtension.destroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        mMapView.onPause()
        mapExtension.stopSensor()
    }

    override fun onResume() {
        super.onResume()
        mMapView.onResume()
        mapExtension.startSensor()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        mMapView.onSaveInstanceState(outState)
    }

    /**
     * Last delivered order list; redraw reuses it between loads.
     */
    private var orderList: OrderlistModel? = null

    /**
     * Rebuilds markers from scratch. Orders in PENDING, WAITING, ACCEPTED or ARRIVED get a shop
     * node, and orders in FETCHED or ARRIVED_USER get a customer node. Null orders and other
     * statuses get no node and use no index. Example: a group with ACCEPTED, FETCHED and another
     * status yields node 0 as a shop node showing 3 orders and node 1 as a customer node.
     */
    private fun drawOrders(data: OrderlistModel?) {
        markers.clear()
        nodeIndex = -1
        if (data != null) {
            val groupList = data.group_list
            if (groupList != null && groupList.size > 0) {
                for (group in groupList) {
                    if (group != null && ((group.isNotEmpty() && group[0].transferInfo != null) || group.isEmpty())) {
                        // 过滤转单和空组
                        continue
                    }
                    // Null groups are skipped here, because the check above only covers non-null
                    // groups.
                    if (group == null || group.isEmpty()) {
                        continue
                    }
                    for (order in group) {
                        if (order != null
                                && (order.order_status == OrderStatus.PENDING.code
                                        || order.order_status == OrderStatus.WAITING.code
                                        || order.order_status == OrderStatus.ACCEPTED.code
                                        || order.order_status == OrderStatus.ARRIVED.code)) {
                            nodeIndex++
                            addShopMarker(order, group.size, nodeIndex)
                            continue
                        }
                        if (order != null
                                && (order.order_status == OrderStatus.FETCHED.code || order.order_status == OrderStatus.ARRIVED_USER.code)) {
                            nodeIndex++
                            addOrderMarker(order, nodeIndex)
                        }
                    }
                }
            }
        }
    }

    /**
     * Created for the first overtime order and reused for later ones.
     */
    private var overtimeSpan : ForegroundColorSpan ?= null

    private fun addShopMarker(order: Order, count: Int, index: Int) {
        val holder = markerHelper.getMarkerHolder(index)
        // Names longer than 9 characters keep the first 8 plus "...". A 12-character name becomes
        // 8 characters followed by "...", while a 9-character name is kept whole.
        val descLabel = if (order.shop_name.length > 9) {
            order.shop_name.substring(0, 8) + "..."
        } else {
            order.shop_name
        }

        // Shop node: the shop icon, the shortened name, the group's order count and the node
        // number index + 1 on the blue node icon.
        markerHelper.bindHolder(true, R.drawable.icon_map_mode_shop,
                descLabel, "共" + count + "单", R.drawable.icon_map_location_node_blue,
                (index + 1).toString(), holder)

        val node = markerHelper.getBean(index, holder, order.shop_lat, order.shop_lng, false)
        markers.add(node)
    }

    private fun addOrderMarker(order: Order, index: Int) {
        val holder = markerHelper.getMarkerHolder(index)
        val descSpan: SpannableStringBuilder = SpannableStringBuilder()
        val text = OrderTimeHelper.getOrderTimeDesc(order)
        // Text containing 超 is coloured with color_E7091D over its full length; other text is
        // appended unstyled.
        if(text.contains("超")) {
            descSpan.append(text)
            if(overtimeSpan == null){
                overtimeSpan = ForegroundColorSpan(resources.getColor(R.color.color_E7091D))
            }
            descSpan.setSpan(overtimeSpan, 0, descSpan.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }else{
            descSpan.append(text)
        }
        var phone = order.user_phone
        if (phone == null) {
            phone = ""
        }
        // Only the last four characters are kept, so an 11-digit number shows its final 4. Shorter
        // numbers are shown whole, and a null number is shown as empty.
        if (phone.length > 4) {
            phone = phone.substring(phone.length - 4)
        }

        // The customer node passes 0 for the shop icon and is placed at the user's coordinates.
        markerHelper.bindHolder(true, 0,
                "尾号" + phone, descSpan, R.drawable.icon_map_location_node_blue,
                (index + 1).toString(), holder)

        val node = markerHelper.getBean(index, holder, order.user_lat, order.user_lng, false)
        markers.add(node)
    }

    private fun registerOrderListener() {
        OrderListManager.getInstance().addOrderListListener(this)
    }
}
