/*
 * Lets a courier correct a customer's position by moving a map, then submits that position with a
 * reverse-geocoded address. The order comes in through start and the static order field.
 * onBeforeCreate reads the customer's coordinates and subscribes to device location, and initData
 * wires up the map. onMapLoaded and onReceivedLocation then supply the courier's own position.
 * Once both points are known, fitBounds frames them once and centres the customer, and after that
 * each finished camera move makes the map centre the customer position and updates a distance
 * label. Submission runs through the loading layout's retry callback: it reverse-geocodes
 * userLatLng, sends ElemeLocationCorrectTask, and on success opens a result screen and finishes.
 */
package com.solrodor.knight.order.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.ColorUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.FixAddressModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.ElemeLocationCorrectTask
import com.solrodor.mapsdk.location.DistanceUtil
import com.solrodor.mapsdk.location.LocateError
import com.solrodor.mapsdk.location.LocationListener
import com.solrodor.mapsdk.location.SFLocation
import com.solrodor.mapsdk.location.SFLocationManager
import com.solrodor.util.DensityUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.math.BigDecimal

class LocationCorrectActivity : BaseTitleActivity<LifecycleCallback>(), AMap.OnMapLoadedListener,
    LocationListener {

    /**
     * Customer position. It starts from the order's coordinates and is null if they fail to parse.
     * Once the courier position is known, the camera target replaces it after each finished camera
     * move, and the locate button can also replace it.
     */
    private var userLatLng: LatLng? = null
    /**
     * Courier's latest device position. It stays null until a fix arrives or the locate button
     * reads the manager's cached location.
     */
    private var currentLatLng: LatLng? = null
    /**
     * currentLat and currentLng mirror currentLatLng as plain doubles for the distance calculation
     * and stay 0 until the first fix.
     */
    private var currentLat: Double = 0.toDouble()
    private var currentLng: Double = 0.toDouble()
    /**
     * Rebuilt from userLatLng on every retry, so each submission geocodes the position current at
     * that moment.
     */
    private var regeocodeQuery: RegeocodeQuery? = null
    private var geocodeSearch: GeocodeSearch? = null

    /**
     * Submission gate checked in interceptClick. It is set by the locate button or by a finished
     * camera move after a touch, and it is never cleared.
     */
    private var cameraMoved = false
    /**
     * Set by any touch and never cleared, so after the first touch every later finished camera
     * move, programmatic ones included, also sets cameraMoved.
     */
    private var userTouchedMap = false
    /**
     * One-shot flag: fitBounds frames both points only the first time both are known.
     */
    private var needsFitBounds = true
    /**
     * Kept so initData can pass it to MapView.onCreate, which runs later than onBeforeCreate.
     */
    private var savedState: Bundle? = null
    private lateinit var aMap: AMap
    private lateinit var customLocationView: TextView
    private lateinit var mapCenterView: View
    private lateinit var userLocationIcon: ImageView
    private lateinit var locateButton: ImageView
    private lateinit var loadingStateLayout: LoadingStateLayout
    private lateinit var distanceLabelLayout: LinearLayout
    private lateinit var distanceLabelView: TextView

    companion object {

        /**
         * Shared by all instances, and a later start replaces it. Reading it before start or the
         * intent extra has set it throws UninitializedPropertyAccessException.
         */
        lateinit var order: Order

        /**
         * The order is held in a static field, set here before the activity starts, and also sent
         * as the "order" extra, from which onBeforeCreate sets it again for a recreated activity.
         */
        fun start(context: Context, data: Order) {
            order = data
            context.startActivity(Intent(context, LocationCorrectActivity::class.java).putExtra("order", data))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_location_corret
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun onBeforeCreate(savedState: Bundle?) {
        super.onBeforeCreate(savedState)
        this.savedState = savedState
        (intent.getSerializableExtra("order") as? Order)?.let { order = it }
        // Any parse failure leaves userLatLng null, which hides the customer marker and makes
        // interceptClick refuse submission.
        try {
            val userLat = order.user_lat
            val userLng = order.user_lng
            userLatLng = LatLng(userLat.toDouble(), userLng.toDouble())
        } catch (e: Exception) {
        }
        // Registered here and removed in onDestroy. Each fix arrives in onReceivedLocation.
        SFLocationManager.getInstance().addLocationListener(this)
        SFLocationManager.getInstance().start()
    }

    override fun initData() {
        // The MapView must get onCreate before getMap is used below; savedState restores its saved
        // map state.
        findViewById<MapView>(ViewIds.mMapView).onCreate(savedState)
        titleView.setTitle("顾客定位校准")
        titleView.setLeftTextBg(R.drawable.icon_back)
        customLocationView = findViewById(R.id.tv_custom_location)
        // An empty address leaves the layout's default text in place.
        if (!TextUtils.isEmpty(order.user_address)) {
            customLocationView.setText(order.user_address)
        }
        loadingStateLayout = findViewById(R.id.mLoadingStateLayout)
        locateButton = findViewById(R.id.iv_map_location)
        userLocationIcon = findViewById(R.id.iv_user_location)
        mapCenterView = findViewById(R.id.view_map_center)
        distanceLabelLayout = findViewById(R.id.ll_distance_label)
        distanceLabelView = findViewById(R.id.tv_distance_label)

        aMap = findViewById<MapView>(ViewIds.mMapView).getMap()
        aMap.getUiSettings().isZoomControlsEnabled = false
        aMap.getUiSettings().isRotateGesturesEnabled = false
        // Pinch zoom scales about the map centre, so the point under the centre, which is the
        // customer position, stays put while zooming.
        aMap.getUiSettings().setGestureScaleByMapCenter(true)
        // Registers the map-loaded and my-location listeners before the location layer is enabled
        // on the next line.
        showAddWorkError()
        aMap.isMyLocationEnabled = true
        val style = MyLocationStyle()
            .myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_map_position_unusual))
            .myLocationType(5)
            .radiusFillColor(Color.argb(0, 0, 0, 0))
            .strokeColor(Color.argb(0, 0, 0, 0))
        aMap.setMyLocationStyle(style)
        locateButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val manager = SFLocationManager.getInstance()
                val location = manager.getLocation()
                // Uses this activity's last fix, falling back to the manager's cached location.
                // The click does nothing when neither exists.
                if (currentLatLng != null || location != null) {
                    if (currentLatLng == null) {
                        currentLatLng = LatLng(location!!.latitude, location!!.longitude)
                        currentLat = location!!.latitude
                        currentLng = location!!.longitude
                    }
                    zoomToCurrentLocation()
                    // Sets the customer to the courier's own spot and unlocks submission, so
                    // submitting straight after reports the courier's position.
                    userLatLng = LatLng(currentLat, currentLng)
                    cameraMoved = true
                }
            }
        })
        setupCameraListener()
        loadingStateLayout.setMOnStateClickListener(object : LoadingStateLayout.OnStateClickListener {
            override fun onRetry(view: View) {
                // Geocodes the customer point with a 500 search radius in AMap coordinates.
                // Nothing happens while userLatLng is null.
                if (userLatLng != null) {
                    regeocodeQuery = RegeocodeQuery(
                        LatLonPoint(
                            userLatLng!!.latitude,
                            userLatLng!!.longitude
                        ), 500f, "autonavi"
                    )
                    // Created once, so the listener is attached only once and later retries only
                    // issue new queries.
                    if (geocodeSearch == null) {
                        geocodeSearch = GeocodeSearch(this@LocationCorrectActivity)
                        geocodeSearch!!.setOnGeocodeSearchListener(object :
                            GeocodeSearch.OnGeocodeSearchListener {
                            override fun onGeocodeSearched(geocodeResult: GeocodeResult?, i: Int) {}

                            override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, i: Int) {
                                regeocodeResult?.let {
                                    val regeocodeAddress = it.getRegeocodeAddress()
                                    // The formatted address and the first POI's title are
                                    // submitted. A result with no POIs submits the formatted
                                    // address and an empty title.
                                    if (regeocodeAddress != null && regeocodeAddress.getPois() != null && regeocodeAddress.getPois()
                                            .size > 0
                                    ) {
                                        submitCorrection(
                                            regeocodeAddress.getFormatAddress(),
                                            regeocodeAddress.getPois().get(0).getTitle()
                                        )
                                    } else {
                                        submitCorrection(regeocodeAddress?.getFormatAddress() ?: "", "")
                                    }
                                }
                                // A null result still submits, with an empty address and an empty
                                // title.
                                if (regeocodeResult == null) {
                                    submitCorrection("", "")
                                }
                            }
                        })
                    }
                    if (geocodeSearch != null) {
                        geocodeSearch!!.getFromLocationAsyn(regeocodeQuery)
                    }
                }
            }

            override fun interceptClick(view: View): Boolean {
                // Shows a toast and returns false when the position was never changed or is
                // unknown, and returns true otherwise.
                return if (!cameraMoved || userLatLng == null) {
                    ToastManager.getInstance().show("请先修改定位")
                    false
                } else {
                    true
                }
            }
        })
    }

    /**
     * 缩放至当前位置
     */
    private fun zoomToCurrentLocation() {
        // Runs the one-time framing if it is still pending, then jumps to the courier at zoom 18.
        // The label is hidden until the resulting camera move finishes.
        if (currentLatLng != null) {
            fitBounds()
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 18f))
            setDistanceLabelVisible(false)
        }
    }

    /**
     * 同时定位到两个位置，适应两个位置的最佳位置
     */
    private fun fitBounds() {
        // Needs both points, so whichever of onMapLoaded, onReceivedLocation or the locate button
        // first sees both does the framing.
        if (needsFitBounds && userLatLng != null && currentLatLng != null) {
            //包含当前定位和顾客定位
            val builder = LatLngBounds.Builder()
            builder.include(userLatLng!!).include(currentLatLng!!)
            val bounds = builder.build()
            // Fits both points with 20dp padding left and right and 150dp top and bottom, in
            // AMap's left, right, top, bottom argument order.
            aMap.moveCamera(
                CameraUpdateFactory.newLatLngBoundsRect(
                    bounds,
                    DensityUtils.dp2px(this, 20f),
                    DensityUtils.dp2px(this, 20f),
                    DensityUtils.dp2px(this, 150f),
                    DensityUtils.dp2px(this, 150f)
                )
            )
            // Recentres on the customer while keeping the fitted zoom, so the map centre starts
            // exactly at the customer position.
            updateUserLocationMarker()
            needsFitBounds = false
        }
    }

    /**
     * 设置相机变化时的回调
     */
    private fun setupCameraListener() {
        aMap.setOnMapTouchListener(object : AMap.OnMapTouchListener {
            override fun onTouch(motionEvent: MotionEvent?) {
                userTouchedMap = true
            }
        })
        aMap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition?) {
                //相机移动时距离标签不展示
                setDistanceLabelVisible(false)
            }

            // userLatLng follows the camera only once the courier position is known. Before that,
            // camera moves leave the order's coordinates in place.
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                //相机移动完成，距离标签展示数据
                if (cameraPosition != null) {
                    val target: LatLng = cameraPosition.target
                    if (currentLatLng != null) {
                        if (userTouchedMap) {
                            cameraMoved = true
                        }
                        userLatLng = LatLng(target.latitude, target.longitude)
                        // Courier-to-centre distance, which updateDistanceLabelText treats as
                        // metres.
                        val distance = DistanceUtil.calculateDistance(
                            currentLat, currentLng,
                            target.latitude, target.longitude
                        )
                        updateDistanceLabelText(distance)
                    }
                }
            }
        })
    }

    /**
     * 更新顾客位置的 Marker
     */
    private fun updateUserLocationMarker() {
        // When the customer position is unknown, both the marker icon and the distance label are
        // hidden.
        if (userLatLng != null) {
            userLocationIcon.visibility = View.VISIBLE
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(userLatLng))
            setDistanceLabelVisible(true)
        } else {
            userLocationIcon.visibility = View.GONE
            distanceLabelLayout.visibility = View.GONE
        }
    }

    /**
     * 设置距离标签是否可见
     */
    private fun setDistanceLabelVisible(visible: Boolean) {
        distanceLabelLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * 更新距离标签文本
     */
    private fun updateDistanceLabelText(distance: Double) {
        distanceLabelLayout.visibility = View.VISIBLE

        var string1 = ""
        // Above 1000 the value is shown in kilometres with one decimal, rounded half-up: 1234.0
        // gives 1.234, which becomes "1.2公里". Up to and including 1000 it is truncated to whole
        // metres: 999.7 gives "999米".
        val string: String = if (distance > 1000) {
            val km = BigDecimal(distance / 1000)
            string1 = "公里"
            km.setScale(1, BigDecimal.ROUND_HALF_UP).toDouble().toString() + "公里"
        } else {
            string1 = "米"
            distance.toInt().toString() + "米"
        }
        // string1 holds the unit so the red span can stop before it.
        val labelText = "顾客新位置，距我$string"
        val redLabel = SpannableString(labelText)
        // The prefix "顾客新位置，距我" is 8 characters, so the span covers only the number. For
        // "顾客新位置，距我1.2公里" (13 characters) it runs from 8 to 11, covering "1.2".
        redLabel.setSpan(
            ForegroundColorSpan(ColorUtils.getColor(this, R.color.color_E7091D)),
            8, labelText.length - string1.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        distanceLabelView.text = redLabel
    }

    override fun onMapLoaded() {
        // Shows and centres the customer marker first, then takes the courier position from the
        // manager's cache if there is one.
        updateUserLocationMarker()

        val manager = SFLocationManager.getInstance()
        if (manager.getLocation() != null) {
            val location = manager.getLocation()
            // Skips a cached location whose latitude or longitude equals Double.MIN_VALUE.
            if (location!!.latitude != Double.MIN_VALUE && location!!.longitude != Double.MIN_VALUE) {
                val latestLocation = manager.getLocation()
                if (latestLocation != null) {
                    currentLatLng = LatLng(latestLocation!!.latitude, latestLocation!!.longitude)
                }
                currentLat = currentLatLng?.latitude ?: 0.toDouble()
                currentLng = currentLatLng?.longitude ?: 0.toDouble()
                fitBounds()
            }
        }
    }

    /**
     * Every fix refreshes the courier position. The distance label only picks the new position up
     * on the next finished camera move.
     */
    override fun onReceivedLocation(location: SFLocation?) {
        if (location != null) {
            currentLatLng = LatLng(location!!.latitude, location!!.longitude)
            currentLat = location!!.latitude
            currentLng = location!!.longitude
            fitBounds()
            Log.e("wtr", "lat -> ${currentLatLng?.latitude}   -  lng ->${currentLatLng?.longitude}")
        }
    }

    override fun onLocateError(error: LocateError?, msg: String?) {
        // The error text is shown to the user as a toast.
        ToastManager.getInstance().show(msg)
    }

    /**
     * Sends the order id, the order status as the change type, the delivery type (empty when
     * null), the POI title, the address and the userLatLng coordinates as strings.
     */
    private fun submitCorrection(newAddress: String, newCustomLocation: String) {
        val logisticsId = order.order_id
        val changeType = order.order_status.toString()
        val delivertType = order.delivery_type ?: ""
        val latitude = userLatLng!!.latitude.toString()
        val longitude = userLatLng!!.longitude.toString()

        val task =
            ElemeLocationCorrectTask(
                logisticsId,
                changeType,
                delivertType,
                newCustomLocation,
                newAddress,
                latitude,
                longitude
            )
        RequestManager.getInstance().sendRequest(task)
            .setListener(object : KnightOnSubscriberListener<FixAddressModel>() {
                override fun onsuccess(model: MotherModel<FixAddressModel>?) {
                    loadingStateLayout.hideLoading()
                    if (model != null) {
                        // Only errno 0 leads on. The result screen shows the address from the
                        // response, falling back to the order's original address when the response
                        // has none.
                        if (model.errno == 0) {
                            var newUserAddress =
                                if (TextUtils.isEmpty(model.data?.new_address)) {
                                    order.user_address
                                } else {
                                    model.data?.new_address ?: ""
                                }
                            ExceptionElemeUploadSuccessActivity.start(
                                this@LocationCorrectActivity, SpannableString("顾客地址已校准"),
                                newUserAddress, true
                            )
                            // Notifies subscribers through the bus before this activity finishes.
                            BusMessageManager.getInstance()
                                .notify(AppEvent.EventType.ORDERELEMEEXCEPTIONACTIVITY_CLOSE)
                            finish()
                        }
                    } else {
                        ToastManager.getInstance().show("上传失败,请稍后重试")

                    }

                }

                override fun onfailure(t: Throwable) {
                    // A failed request only hides the loading state, so the courier stays on the
                    // map.
                    loadingStateLayout.hideLoading()
                }
            })
    }

    override fun hasTitle(): Boolean {
        return true
    }


    override fun onResume() {
        super.onResume()
        // MapView lifecycle calls are forwarded here and in onPause, onSaveInstanceState and
        // onDestroy, as the AMap MapView requires.
        findViewById<MapView>(ViewIds.mMapView)?.onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(ViewIds.mMapView)?.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(ViewIds.mMapView).onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with addLocationListener in onBeforeCreate, so fixes stop reaching a destroyed
        // activity.
        SFLocationManager.getInstance().removeLocationListener(this)
        if (null != findViewById<MapView>(ViewIds.mMapView)) {
            findViewById<MapView>(ViewIds.mMapView)?.onDestroy()
        }
    }

    //监听地图加载完成，并让定位图标随相机方向旋转
    private fun showAddWorkError() {
        // The map-loaded callback drives onMapLoaded, and on each location change the courier icon
        // is rotated to the camera's current bearing.
        aMap.setOnMapLoadedListener(this)
        aMap.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location?) {
                val degree = aMap.getCameraPosition().bearing
                aMap.setMyLocationRotateAngle(degree)
            }
        })
    }
}
