/*
 * Shows a rider's heat map in one of two modes, a predicted mode (a heat-map tile overlay plus
 * scored suggestion markers) and a realtime mode (colour-tinted markers), and switches between
 * them with a radio group. onCreate reads the forecast flag, sets up the map view and calls
 * initViews, which builds the marker adapter and map and then starts the first load. Each load
 * runs a request task and, only on success, records the mode in selectedRadioId and redraws
 * through showPredictData or showRealtimeData; on failure the radio group is reset to that stored
 * mode. Location and compass callbacks keep a single position marker that is never cleared with
 * the data markers.
 */
package com.solrodor.knight.navigation

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Gradient
import com.amap.api.maps.model.HeatmapTileProvider
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.TileOverlay
import com.amap.api.maps.model.TileOverlayOptions
import com.amap.api.maps.model.WeightedLatLng
import com.amap.api.services.core.LatLonPoint
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.HeatMapPointModel
import com.solrodor.knight.models.LatLngPointModel
import com.solrodor.knight.models.SugLatLngPointModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.navigation.marker.MarkerAdapter
import com.solrodor.knight.order.task.PredictEmptyrunGuideTask
import com.solrodor.knight.order.task.RealtimeEmptyrunGuideTask
import com.solrodor.knight.order.ui.activity.HeatMapTipActivity
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.map.compass.CompassSensor
import com.solrodor.map.compass.CompassSensor.OnAzimuthChangedListener
import com.solrodor.map.compass.Padding
import com.solrodor.map.compass.SFAnchor
import com.solrodor.mapsdk.location.LocationError
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.util.DensityUtils
import java.io.File
import java.text.DecimalFormat

class HeatMapActivity : BaseActivity<LifecycleCallback>(), OnAzimuthChangedListener, LocationListener {
    /**
     * Last compass azimuth, kept so that location updates can rotate the marker without waiting
     * for the next compass event.
     */
    private var bearing: Float = 0F
    /**
     * At most one heat-map overlay exists at a time; clearMapOverlays removes it and sets this
     * back to null.
     */
    private var heatOverlay: TileOverlay? = null
    /**
     * Mode whose data was last loaded successfully, not simply the button last tapped; the click
     * guards and restoreRadioButton compare against it.
     */
    private var selectedRadioId = R.id.mRadioBtn1
    /**
     * Positions of the markers currently drawn in each mode, kept so the camera can be fitted
     * around them.
     */
    private val suggestPoints = ArrayList<LatLng>()
    private val hotPoints = ArrayList<LatLng>()
    /**
     * Formats kilometre distances with at most one decimal, for example 1530 m / 1000 gives "1.5".
     */
    private val distanceFormat = DecimalFormat("#######.#")
    /**
     * One tinted fire icon per colour resource id, so each colour is built once per activity and
     * reused by every realtime marker of that colour.
     */
    private val drawableCache = HashMap<Int, Drawable>()
    private val compassHelper = CompassSensor(this)
    private var supportForecast = true // 是否支持预测，默认支持

    /**
     * Wires the controls and triggers the first load; initMarkerHelper and initMap must run before
     * any load because both show methods use mapMarkerHelper, aMap and padding.
     */
    private fun initViews() {
        findViewById<View>(ViewIds.mBackImg).setOnClickListener {
            finish()
        }
        val backImgLayout = findViewById<View>(ViewIds.mBackImg).layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // From KitKat on, the status-bar height is added to the 12dp margin, so the back
            // button sits below the status bar.
            backImgLayout.topMargin = StatusBarUtils.getStatusBarHeight(this) + DensityUtils.dp2px(this, 12F)
        } else {
            backImgLayout.topMargin = DensityUtils.dp2px(this, 12F)
        }
        findViewById<View>(ViewIds.mBackImg).layoutParams = backImgLayout
        initMarkerHelper()
        initMap()
        // Without forecast support the activity locks itself to realtime mode and hides the
        // switch; the change listener is registered only after this check, so check() here starts
        // no second load.
        if (!supportForecast) {
            findViewById<RadioGroup>(ViewIds.mRadioGroup).check(R.id.mRadioBtn2)
            selectedRadioId = R.id.mRadioBtn2
            findViewById<RadioGroup>(ViewIds.mRadioGroup).visibility = View.GONE
            updateTipVisibility()
            loadRealtimeData()
        }
        findViewById<RadioGroup>(ViewIds.mRadioGroup).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.mRadioBtn1 -> {
                    // The guard skips reloading when the checked button already matches the loaded
                    // mode, which also happens when restoreRadioButton re-checks the old button
                    // after a failure.
                    if (selectedRadioId != R.id.mRadioBtn1) {
                        StatUtils.recordEvent(this@HeatMapActivity, "relitupg.furturebtn click")
                        // selectedRadioId still holds the previous mode here, so the tip is
                        // refreshed again when the request completes.
                        updateTipVisibility()
                        loadPredictData()
                    }
                }

                else -> {
                    if (selectedRadioId != R.id.mRadioBtn2) {
                        StatUtils.recordEvent(this@HeatMapActivity, "relitupg.nowbtn click")
                        updateTipVisibility()
                        loadRealtimeData()
                    }
                }
            }
        }
        findViewById<ImageView>(ViewIds.heatMapTipImg).setOnClickListener {
            StatUtils.recordEvent(this@HeatMapActivity, "relitupg.questionbtn click")
            if (supportForecast) {
                HeatMapTipActivity.start(this@HeatMapActivity)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                DialogHelper.showTitledSingleButtonDialog(
                    this@HeatMapActivity,
                    "订单热力图说明",
                    "展示当前10km范围内未分配订单",
                    "我知道了",
                    R.color.color_333333,
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                    }
                ).show()
            }
        }
        // Refresh reloads whichever mode was last loaded successfully.
        findViewById<ImageView>(ViewIds.heatMapRefreshImg).setOnClickListener {
            if (selectedRadioId == R.id.mRadioBtn1) {
                loadPredictData()
            } else {
                loadRealtimeData()
            }
        }
        // In forecast mode the first load is predicted data; realtime mode already started its
        // load above.
        if (supportForecast) {
            loadPredictData()
        }
    }

    private val heatPoints = ArrayList<WeightedLatLng>()

    /**
     * Data markers from the current mode; the position marker is kept separately so clearing these
     * leaves it in place.
     */
    private var markers = ArrayList<Marker>()

    private lateinit var mapView: MapView
    private var positionMarker: Marker? = null
    private lateinit var aMap: AMap
    private lateinit var padding: Padding
    private lateinit var mapMarkerHelper: MarkerAdapter<LatLngPoint>

    /**
     * 初始化地图
     */
    private fun initMap() {
        // Margins of 60dp and twice that, used by animateToBounds so that markers fitted into view
        // stay clear of the screen edges.
        val dimen = DensityUtils.dp2px(this, 60F)
        padding = Padding(dimen, 2 * dimen, dimen, 2 * dimen)
        aMap = mapView.map
        if (DeviceInfo.isSdCardAvailable()) {
            // A custom style file is applied only if it exists in external storage; otherwise the
            // default map style stays.
            val styleFilePath = "${DeviceInfo.getExternalStoragePath()}/solrodor/knight/amap/style.data"
            if (File(styleFilePath).exists()) {
                aMap.setCustomMapStylePath(styleFilePath)
                aMap.setMapCustomEnable(true)
            }
        }
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.minZoomLevel = 11F
        // The built-in location layer is turned off; position is drawn by positionMarker instead,
        // fed by SFLocationManager and the compass.
        aMap.isMyLocationEnabled = false
        val latestLocation = SFLocationManager.getInstance().getLastLocation()
        if (latestLocation != null) {
            // A cached last location puts the marker on the map at once, before any fresh location
            // callback.
            positionMarker = showLocationMarker(LatLonPoint(latestLocation.latitude, latestLocation.longitude))
        }
        compassHelper.setListener(this@HeatMapActivity)
    }

    private fun initMarkerHelper() {
        mapMarkerHelper = object : MarkerAdapter<LatLngPoint>(this) {

            // Returns the view type and sets the point's zIndex as a side effect: suggestions are
            // type 0, ordered by score, and everything else is type 1, ordered by weight, e.g.
            // weight 0.35 gives zIndex 3.5.
            override fun getIndex(data: LatLngPoint): Int {
                if (data is SugLatLngPointModel) {
                    data.zIndex = data.score.toFloat()
                    return 0
                }
                if (data is LatLngPointModel) {
                    data.zIndex = (data.weight * 10).toFloat()
                }
                return 1
            }

            override fun createItem(position: Int, viewType: Int): MarkerItem {
                // Type 0 inflates the star-rated suggestion layout, and any other type inflates
                // the single-icon realtime layout.
                if (viewType == 0) {
                    val itemView = View.inflate(this@HeatMapActivity, R.layout.item_map_predict_layout, null)
                    return StartMarkerViewHolder().apply {
                        this.itemView = itemView
                        leftMarkerLayout = itemView.findViewById<LinearLayout>(R.id.leftMarkerLayout)
                        markerLayout = itemView.findViewById<LinearLayout>(R.id.mapContentLayout)
                        mapDescText = itemView.findViewById<TextView>(R.id.mapDescText)
                        start1Img = itemView.findViewById<ImageView>(R.id.start1Img)
                        start2Img = itemView.findViewById<ImageView>(R.id.start2Img)
                        start3Img = itemView.findViewById<ImageView>(R.id.start3Img)
                        start4Img = itemView.findViewById<ImageView>(R.id.start4Img)
                        start5Img = itemView.findViewById<ImageView>(R.id.start5Img)
                    }
                }
                val itemView = View.inflate(this@HeatMapActivity, R.layout.item_map_real_time_layout, null)
                return RealtimeViewHolder().apply {
                    this.itemView = itemView
                    realtimeMapImg = itemView.findViewById<ImageView>(R.id.realtimeMapImg)
                }
            }

            override fun bindItem(data: LatLngPoint, item: MarkerItem) {
                if (item is RealtimeViewHolder) {
                    if (data is LatLngPointModel) {
                        // Weight buckets run from green up to red; for example 0.35 falls in the
                        // second bucket (little green) and anything above 0.8 is red.
                        val drawableRes = when {
                            data.weight <= 0.2 -> R.color.map_marker_green
                            data.weight <= 0.4 -> R.color.map_marker_little_green
                            data.weight <= 0.6 -> R.color.map_marker_yellow
                            data.weight <= 0.8 -> R.color.map_marker_orange
                            else -> R.color.map_marker_red
                        }
                        val targetDrawable = let {
                            if (drawableCache.containsKey(drawableRes) && drawableCache[drawableRes] != null) drawableCache[drawableRes]!!
                            else {
                                // mutate() gives this copy its own state, so tinting it does not
                                // change the same resource drawn elsewhere.
                                val unWrapDrawable = resources.getDrawable(R.drawable.icon_map_heatmap_location_fire).mutate()
                                val tempDrawable = DrawableCompat.wrap(unWrapDrawable)
                                DrawableCompat.setTint(tempDrawable, resources.getColor(drawableRes))
                                drawableCache[drawableRes] = tempDrawable
                                tempDrawable
                            }
                        }
                        item.realtimeMapImg.setImageDrawable(targetDrawable)
                    }
                } else if (item is StartMarkerViewHolder) {
                    if (data is SugLatLngPointModel) {
                        // Shows as many stars as the whole score, e.g. a score of 3 shows the
                        // first three stars and hides the other two.
                        item.start1Img.visibility = if (data.score > 0) View.VISIBLE else View.GONE
                        item.start2Img.visibility = if (data.score > 1) View.VISIBLE else View.GONE
                        item.start3Img.visibility = if (data.score > 2) View.VISIBLE else View.GONE
                        item.start4Img.visibility = if (data.score > 3) View.VISIBLE else View.GONE
                        item.start5Img.visibility = if (data.score > 4) View.VISIBLE else View.GONE
                        val markerDistance = data.distance
                        if (markerDistance != null) {
                            // A distance string that does not parse counts as 0.0 and falls into
                            // the metre branch, which shows the raw string unchanged; with a null
                            // distance the text is left as it is.
                            val distance = markerDistance.toDoubleOrNull() ?: 0.0
                            item.mapDescText.text = if (distance >= 1000) {
                                getString(R.string.map_distance_kilometre_tip, distanceFormat.format(distance / 1000))
                            } else {
                                getString(R.string.map_distance_metre_tip, markerDistance)
                            }
                        }
                    }
                }
            }

            override fun createAnchor(item: MarkerItem): SFAnchor {
                return if (item is StartMarkerViewHolder) {
                    // Places the anchor horizontally at the centre of the left sub-layout, as a
                    // fraction of the whole item width, e.g. 40px in a 200px item gives 0.1;
                    // vertically it sits at 85% down.
                    SFAnchor(item.leftMarkerLayout.measuredWidth * 1.0f / 2 / item.itemView.measuredWidth, 0.85f)
                } else {
                    SFAnchor(0.5F, 0.85F)
                }
            }
        }
    }

    /**
     * 更新tipsView显示
     */
    private fun updateTipVisibility() {
        // Predict mode shows the predict tip view, and any other mode shows the realtime tip
        // layout.
        if (selectedRadioId == R.id.mRadioBtn1) {
            findViewById<View>(ViewIds.predictTipView).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.realtimeTipLayout).visibility = View.GONE
        } else {
            findViewById<View>(ViewIds.predictTipView).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.realtimeTipLayout).visibility = View.VISIBLE
        }
    }

    /**
     * 加载实时热力图数据
     */
    private fun loadRealtimeData() {
        // The task is tagged with the class name.
        val task = RealtimeEmptyrunGuideTask()
        task.setTAG(className)
        RequestManager.getInstance().add(task).execute(object : KnightOnSubscriberListener<HeatMapPointModel>(this) {
            override fun onsuccess(response: MotherModel<HeatMapPointModel>?) {
                // A finishing activity or null response leaves the map untouched, but the tip view
                // is still refreshed below.
                if (!isFinishing && response != null) {
                    if (response.errno == 0) {
                        // The mode is recorded only once the server returns errno 0; a non-zero
                        // errno or a failure puts the radio group back to the previous mode.
                        selectedRadioId = R.id.mRadioBtn2
                        showRealtimeData(response.data)
                    } else {
                        restoreRadioButton()
                    }
                }
                updateTipVisibility()
            }

            override fun onfailure(e: Throwable?) {
                restoreRadioButton()
                updateTipVisibility()
            }
        })
    }

    /**
     * 加载预测热力图数据
     */
    private fun loadPredictData() {
        val task = PredictEmptyrunGuideTask()
        task.setTAG(className)
        RequestManager.getInstance().add(task).execute(object : KnightOnSubscriberListener<HeatMapPointModel>(this) {
            override fun onsuccess(response: MotherModel<HeatMapPointModel>?) {
                if (!isFinishing && response != null) {
                    if (response.errno == 0) {
                        // Same success and failure handling as loadRealtimeData, but records
                        // predict mode.
                        selectedRadioId = R.id.mRadioBtn1
                        showPredictData(response.data)
                    } else {
                        restoreRadioButton()
                    }
                }
                updateTipVisibility()
            }

            override fun onfailure(e: Throwable?) {
                restoreRadioButton()
                updateTipVisibility()
            }
        })
    }

    private fun restoreRadioButton() {
        // check() triggers the change listener, but since its id equals selectedRadioId the
        // listener's guard prevents a reload.
        findViewById<RadioGroup>(ViewIds.mRadioGroup).check(selectedRadioId)
    }

    /**
     * 显示实时热力图
     *
     * @param pointModel 实时热力图数据
     */
    private fun showRealtimeData(pointModel: HeatMapPointModel) {
        // Clears the other mode's markers and overlay, and allows zooming to 17, closer than the
        // predict mode's 15.
        clearMapOverlays()
        hotPoints.clear()
        aMap.maxZoomLevel = 17F

        val hotPointList = pointModel.hot_point_list
        if (hotPointList != null) {
            mapMarkerHelper.setItems(hotPointList)
            // buildBeans yields each point with its anchor, zIndex and rendered icon, so every
            // marker uses the adapter's layout and colour.
            mapMarkerHelper.buildBeans().forEach { item ->
                hotPoints.add(LatLng(item.lat, item.lng))
                val marker = aMap.addMarker(
                    MarkerOptions()
                        .anchor(item.SFAnchor.horizontal, item.SFAnchor.vertical)
                        .position(LatLng(item.lat, item.lng))
                        .zIndex(item.zIndex)
                        .icon(BitmapDescriptorFactory.fromBitmap(item.nodeIcon))
                )
                markers.add(marker)
            }
        }
        // With a known location the camera centres on the rider at zoom 14; only without one is it
        // fitted around the hot points.
        val latestLocation = SFLocationManager.getInstance().getLastLocation()
        if (latestLocation != null) {
            moveCameraTo(LatLng(latestLocation.latitude, latestLocation.longitude))
        } else {
            animateToBounds(padding, hotPoints)
        }
    }

    private fun clearMapOverlays() {
        // Markers already removed are skipped; the list is then emptied so the next mode starts
        // with no data markers.
        markers.forEach {
            if (!it.isRemoved) {
                it.remove()
            }
        }
        heatOverlay?.remove()
        heatOverlay = null
        markers.clear()
    }

    private fun animateToBounds(padding: Padding, points: List<LatLng>) {
        // If the bounds cannot be built, the camera stays where it is.
        val bounds = buildBounds(points) ?: return
        aMap.animateCamera(CameraUpdateFactory.newLatLngBoundsRect(
            bounds,
            padding.paddingLeft.toInt(),
            padding.paddingRight.toInt(),
            padding.paddingTop.toInt(),
            padding.paddingBottom.toInt()
        ))
    }

    /**
     * 显示预测热力图
     *
     * @param pointModel 预测热力图数据
     */
    private fun showPredictData(pointModel: HeatMapPointModel) {
        clearMapOverlays()
        // Caps zoom at 15 for the heat-map view.
        aMap.maxZoomLevel = 15F

        // 渲染热力图
        val hotPointList = pointModel.hot_point_list
        if (hotPointList != null) {
            // heatPoints is reset only when a list arrives; an empty list adds no overlay, so the
            // map shows no heat layer.
            heatPoints.clear()
            if (hotPointList.isNotEmpty()) {
                hotPointList.forEach {
                    heatPoints.add(WeightedLatLng(LatLng(it.lat, it.lng), it.weight))
                }
                val builder = HeatmapTileProvider.Builder()
                builder.weightedData(heatPoints) // 设置热力图绘制的数据
                    .radius(30)
                    .gradient(
                        Gradient(
                            intArrayOf(
                                Color.rgb(193, 244, 53),
                                Color.rgb(255, 96, 38)
                            ),
                            // 要设置渐变区间的起始值
                            floatArrayOf(0.2f, 1.0f)
                        )
                    )
                val mProvider = builder.build()
                val tileOverlayOptions = TileOverlayOptions()
                tileOverlayOptions.tileProvider(mProvider) // 设置瓦片图层的提供者
                heatOverlay = aMap.addTileOverlay(tileOverlayOptions)
            }
        }

        // 渲染建议点标记
        val sugPointList = pointModel.sug_point_list
        // Cleared regardless of the response, so a missing suggestion list falls through to the
        // location-only camera move below.
        suggestPoints.clear()
        if (sugPointList != null) {
            mapMarkerHelper.setItems(sugPointList)
            mapMarkerHelper.buildBeans().forEach { item ->
                suggestPoints.add(LatLng(item.lat, item.lng))
                val marker = aMap.addMarker(
                    MarkerOptions()
                        .anchor(item.SFAnchor.horizontal, item.SFAnchor.vertical)
                        .position(LatLng(item.lat, item.lng))
                        .zIndex(item.zIndex)
                        .icon(BitmapDescriptorFactory.fromBitmap(item.nodeIcon))
                )
                markers.add(marker)
            }
        }

        // Suggestions are fitted into view, and buildBounds also adds the current location;
        // without suggestions the camera centres on the rider if a location is known.
        if (suggestPoints.size > 0) {
            animateToBounds(padding, suggestPoints)
        } else {
            val latestLocation = SFLocationManager.getInstance().getLastLocation()
            if (latestLocation != null) {
                moveCameraTo(LatLng(latestLocation.latitude, latestLocation.longitude))
            }
        }

    }

    private fun updateLocationMarker(latLonPoint: LatLonPoint?, bearing: Float) {
        // Rotation is applied even when no position is given, which is how compass-only updates
        // turn the marker.
        positionMarker?.rotateAngle = -bearing
        if (latLonPoint != null) {
            positionMarker?.position = LatLng(latLonPoint.latitude, latLonPoint.longitude)
        }
    }

    private fun buildBounds(points: List<LatLng>): LatLngBounds? {
        val boundsBuilder = LatLngBounds.builder()
        points.forEach {
            boundsBuilder.include(it)
        }
        // 为了保证地图的显示将定位点也作为范围内的点
        val latestLocation = SFLocationManager.getInstance().getLastLocation()
        latestLocation?.let {
            boundsBuilder.include(LatLng(latestLocation.latitude, latestLocation.longitude))
        }
        // A failed build, for example with no point included, returns null so callers can skip the
        // camera move.
        return try {
            boundsBuilder.build()
        } catch (e: Exception) {
            null
        }
    }

    private fun moveCameraTo(target: LatLng) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
            target, 14F))
    }

    private fun showLocationMarker(location: LatLonPoint): Marker? {
        // The check and the marker creation are done as one step under a lock on the class, so
        // concurrent callers cannot both see a null marker and add two.
        return synchronized(HeatMapActivity::class) {
            if (positionMarker == null) {
                // 将原点标记在视野内
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(location.latitude, location.longitude), 14F))
                aMap.addMarker(
                    MarkerOptions()
                        .anchor(0.5F, 0.5F)
                        .position(LatLng(location.latitude, location.longitude))
                        .zIndex(Float.MAX_VALUE)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_position_now))
                )
            } else {
                updateLocationMarker(location, bearing)
                positionMarker
            }
        }
    }

    /**
     * The activity uses no presenter.
     */
    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //开启定位服务
        SFLocationManager.getInstance().addListener(this)
        SFLocationManager.getInstance().start()
        // Defaults to true when the extra is absent, so an activity opened without it offers
        // forecast mode.
        supportForecast = intent.getBooleanExtra("support_forecast", true)
        setContentView(R.layout.activity_heat_map_layout)
        mapView = findViewById(R.id.mMapView)
        // The map view must get onCreate before initViews, because initMap reads mapView.map.
        mapView.onCreate(savedInstanceState)
        initViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
        drawableCache.clear()
        // Only this activity's listener is removed; the manager is not stopped here.
        SFLocationManager.getInstance().removeListener(this)
    }

    /**
     * Location errors are ignored, and the marker keeps its last position.
     */
    override fun onLocateError(errorCode: LocationError?, errorMsg: String?) {
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // The compass runs only while the activity is in the foreground, and is restarted in
        // onResume.
        compassHelper.stop()
    }

    override fun onReceivedLocation(sfLocation: SFLocation?) {
        if (null != sfLocation) {
            // The first location adds the marker and centres the camera, and later locations only
            // move and rotate it.
            if (positionMarker == null) {
                positionMarker = showLocationMarker(LatLonPoint(sfLocation.latitude, sfLocation.longitude))
            } else {
                updateLocationMarker(
                    LatLonPoint(sfLocation.latitude, sfLocation.longitude),
                    bearing
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
        compassHelper.start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }

    override fun onAzimuthChanged(azimuth: Float) {
        // Stored even before a marker exists, so the first rotation applied uses the latest
        // azimuth.
        bearing = azimuth
        if (null != positionMarker) {
            updateLocationMarker(null, azimuth)
        }
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, HeatMapActivity::class.java)
            // Forecast is offered when rider info is missing or is_crowd is anything other than 1.
            val riderModel = RiderManager.instance.riderInfoModel
            intent.putExtra("support_forecast",
                riderModel == null || riderModel.is_crowd != 1)  // 非众包支持预测
            context.startActivity(intent)
        }
    }
}
