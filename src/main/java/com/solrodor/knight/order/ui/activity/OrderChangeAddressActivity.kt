/*
 * Lets a courier choose a new delivery or pickup point for an order on an AMap map. The point can
 * come from a search screen or from dragging the map under a fixed centre marker. The order and an
 * optional option record are put into companion statics before launch, and initData uses them to
 * pick the starting address and coordinates. A map drag triggers a reverse-geocode query, and the
 * first POI title in the answer becomes the selected name; a search result sets the name directly.
 * Submitting asks the presenter for a delivery price, and the PayContract callbacks then either
 * write the address into the order or open a popup that performs the change.
 */
package com.solrodor.knight.order.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Tip
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.models.Data
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.popup.ChangeAddressPopup
import com.solrodor.knight.order.presenter.ChangeAddressPresenter
import com.solrodor.knight.order.view.PayContract
import com.solrodor.util.DensityUtils
import com.solrodor.util.KeyboardUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.io.File

/**
 * Receives reverse-geocode answers for map drags through GeocodeSearch's listener, and the
 * presenter's price and change-address outcomes through PayContract.
 */
class OrderChangeAddressActivity : BaseTitleActivity<ChangeAddressPresenter>(), GeocodeSearch.OnGeocodeSearchListener, PayContract {
    /**
     * Set to true only when the option key is "1007"; the shop's coordinates and address are then
     * edited. The flag is passed to the search screen, the price request and the popup, and it
     * selects the success toast text.
     */
    private var isShopAddress = false
    /**
     * Created only when a price result arrives while sCurrentData is set. Its map receives the
     * same pause, resume, save and destroy calls as the main MapView.
     */
    private var mPopup: ChangeAddressPopup? = null

    /**
     * Starting coordinates copied from the order in initData and used once the map has loaded.
     * They are 0.0 when the order has no value.
     */
    private var mLat: Double = 0.0
    private var mLng: Double = 0.0
    private lateinit var mAmap: AMap
    private lateinit var mGeocoderSearch: GeocodeSearch
    /**
     * The current choice. It is created on the first selection and then changed in place, so
     * anyone holding the reference sees later moves. The submit handler and onPayResult
     * force-unwrap it.
     */
    private var mSelectedPoint: LatLonPoint? = null
    private var mSelectedName: String? = null
    /**
     * Trimmed text of the detail field, read on submit and appended to mSelectedName with no
     * separator: "Gate 3" plus "Room 5" gives "Gate 3Room 5".
     */
    private var mAddressDetail: String? = null
    /**
     * The bundle received in onBeforeCreate, reused for MapView.onCreate and for the popup's map.
     */
    private var mSavedState: Bundle? = null

    private fun setupLocationButton() {
        // Recentres on the last fix reported by the location layer enabled in initMap. The tap
        // does nothing while no fix is known.
        findViewById<ImageView>(ViewIds.mLocationViewImg).setOnClickListener {
            val lastLocation = mAmap.myLocation
            lastLocation?.let {
                moveCameraTo(it.latitude, it.longitude)
            }
        }
    }

    private fun setupSubmitLayout() {
        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).run {
            // The loading layout's retry callback serves as the submit action.
            mOnStateClickListener = object : LoadingStateLayout.OnStateClickListener {
                override fun onRetry(view: View) {
                    //点击提交修改地址
                    if (mSelectedPoint == null || TextUtils.isEmpty(mSelectedName)) {
                        ToastManager.getInstance().show("请选择地址")
                        this@run.hideLoading()
                        return
                    }
                    mAddressDetail = this@OrderChangeAddressActivity.findViewById<EditText>(ViewIds.addressDetailText).text.toString().trim()
                    var name = mSelectedName ?: ""
                    if (!TextUtils.isEmpty(mAddressDetail)) {
                        name += mAddressDetail
                    }
                    // Coordinates go to the presenter as strings. The outcome comes back through
                    // onPayStart, onPayResult and onPayError.
                    this@OrderChangeAddressActivity.presenter?.getDeliveryPrice(mSelectedPoint!!.latitude.toString(), mSelectedPoint!!.longitude.toString(), name, isShopAddress)
                }
            }
        }
    }

    private fun setupAddressLayout() {
        //点击进入修改地址检索页
        findViewById<RelativeLayout>(ViewIds.addressLayout).setOnClickListener {
            findViewById<EditText>(ViewIds.addressDetailText).isCursorVisible = false
            // With no order set, the tap does nothing. The chosen place returns through
            // onActivityResult under request code 2002.
            order?.let {
                OrderChangeAddressSearchActivity.start(this@OrderChangeAddressActivity, it, isShopAddress)
            }
        }
    }

    /**
     * Gate for the camera listeners. It is false until the first camera movement finishes, and
     * onActivityResult sets it to false again before moving to a search result. While false, a
     * movement shows no loading state and starts no reverse geocode. Trace: the map loads and
     * moveCameraTo runs; onCameraChange is ignored; onCameraChangeFinish skips the query and sets
     * the flag to true; the next user drag then triggers both listeners.
     */
    private var mCameraFinished: Boolean = false

    companion object {
        /**
         * The order and option are kept in static fields, not in the Intent, and are shared by
         * every instance. onDestroy clears them unless the activity is being recreated for a
         * configuration change.
         */
        private var sCurrentData: Data? = null
        private var sCurrentOrder: Order? = null
        var data: Data?
            set(value) {
                sCurrentData = value
            }
            get() {
                return sCurrentData
            }

        var order: Order?
            set(value) {
                sCurrentOrder = value
            }
            get() {
                return sCurrentOrder
            }

        /**
         * Stores both values and then launches with request code 2001. createPresenter
         * force-unwraps the order, so it must be set before the activity is created.
         */
        fun start(context: Activity, data: Data? = null, order: Order) {
            this.data = data
            this.order = order
            context.startActivityForResult(Intent(context, OrderChangeAddressActivity::class.java), 2001)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_change_address_layout
    }

    override fun createPresenterProxy(): ChangeAddressPresenter? {
        return createPresenter()
    }

    /**
     * There are three cases: option key "1007" uses the shop address and coordinates; any other
     * option uses the user address; no option uses a fixed title and the user address.
     */
    override fun initData() {
        sCurrentData?.let {
            titleView.setTitle(sCurrentData?.value)
            findViewById<TextView>(ViewIds.addressInfoText).apply {
                if (sCurrentData?.key == "1007") {
                    this@OrderChangeAddressActivity.mLat = sCurrentOrder?.shop_lat ?: 0.0
                    this@OrderChangeAddressActivity.mLng = sCurrentOrder?.shop_lng ?: 0.0
                    isShopAddress = true
                    text = sCurrentOrder?.shop_address ?: ""
                } else {
                    isShopAddress = false
                    this@OrderChangeAddressActivity.mLat = sCurrentOrder?.user_lat ?: 0.0
                    this@OrderChangeAddressActivity.mLng = sCurrentOrder?.user_lng ?: 0.0
                    text = sCurrentOrder?.user_address ?: ""
                }
            }
        } ?: kotlin.run {
            titleView.setTitle("修改送货地址")
            isShopAddress = false
            this@OrderChangeAddressActivity.mLat = sCurrentOrder?.user_lat ?: 0.0
            this@OrderChangeAddressActivity.mLng = sCurrentOrder?.user_lng ?: 0.0
            findViewById<TextView>(ViewIds.addressInfoText).text = sCurrentOrder?.user_address ?: ""
        }
        findViewById<TextView>(ViewIds.addressInfoFlagText).text = getString(R.string.change_address_old)
        initGeocoder()
        // initMap's load listener later reads the mLat and mLng values set above.
        initMap()

        findViewById<EditText>(ViewIds.addressDetailText).isCursorVisible = false
        findViewById<EditText>(ViewIds.addressDetailText).clearFocus()
        // Returning false lets the EditText still handle the touch, so it takes focus and places
        // the caret as usual.
        findViewById<EditText>(ViewIds.addressDetailText).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                KeyboardUtils.showKeyboard(findViewById<EditText>(ViewIds.addressDetailText))
                findViewById<EditText>(ViewIds.addressDetailText).isCursorVisible = true
                return false
            }
        })
        findViewById<ImageView>(ViewIds.addressDetailEditImg).setOnClickListener {
            KeyboardUtils.showKeyboard(findViewById<EditText>(ViewIds.addressDetailText))
            findViewById<EditText>(ViewIds.addressDetailText).isCursorVisible = true
        }

        //调整定位按钮与提交按钮的位置
        findViewById<RelativeLayout>(ViewIds.mChangeAddressLayout).post {
            val iconLoctionHeight = findViewById<ImageView>(ViewIds.mLocationViewImg).measuredHeight
            val changeAddressContainerHeight = findViewById<RelativeLayout>(ViewIds.mChangeAddressLayout).measuredHeight
            val locationLayoutParams = findViewById<ImageView>(ViewIds.mLocationViewImg).layoutParams as RelativeLayout.LayoutParams
            locationLayoutParams.topMargin = changeAddressContainerHeight - iconLoctionHeight - DensityUtils.dpToPx(this, 12f)
            locationLayoutParams.leftMargin = DensityUtils.dpToPx(this, 12f)
            findViewById<ImageView>(ViewIds.mLocationViewImg).layoutParams = locationLayoutParams

            val submitLayoutParams = findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).layoutParams as RelativeLayout.LayoutParams
            submitLayoutParams.topMargin = changeAddressContainerHeight
            submitLayoutParams.leftMargin = DensityUtils.dpToPx(this, 12f)
            submitLayoutParams.rightMargin = submitLayoutParams.rightMargin
            findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).layoutParams = submitLayoutParams
        }
        setupLocationButton()
        setupSubmitLayout()
        setupAddressLayout()
    }

    override fun createPresenter(): ChangeAddressPresenter {
        // Force-unwraps sCurrentOrder; start must have set the order first.
        return ChangeAddressPresenter(this, this, sCurrentOrder!!)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The search screen's result arrives under code 2002, with the chosen Tip stored under
        // "extra".
        if (requestCode == 2002) {
            data?.let {
                val addressTip = it.getParcelableExtra<Tip>("extra")
                addressTip?.let { addressTip ->
                    mCameraFinished = false
                    findViewById<LinearLayout>(ViewIds.addressInfoLayout).visibility = View.VISIBLE
                    findViewById<TextView>(ViewIds.addressInfoFlagText).text = getString(R.string.change_address_new)
                    findViewById<TextView>(ViewIds.addressInfoFlagText).isSelected = true
                    findViewById<ImageView>(ViewIds.addressIconImg).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.addressIconImg).setImageResource(R.drawable.icon_location_select_new)
                    (findViewById<TextView>(ViewIds.addressText).layoutParams as RelativeLayout.LayoutParams).let { lp ->
                        lp.leftMargin = DensityUtils.dpToPx(this, 37f)
                        findViewById<TextView>(ViewIds.addressText).layoutParams = lp
                    }
                    findViewById<RelativeLayout>(ViewIds.addressDetailLayout).visibility = View.VISIBLE
                    mSelectedName = addressTip.name
                    findViewById<TextView>(ViewIds.addressInfoText).text = mSelectedName
                    findViewById<TextView>(ViewIds.addressText).text = mSelectedName
                    // A tip without a point updates the labels but leaves the selection and the
                    // camera unchanged.
                    addressTip.point?.let { point ->
                        if (mSelectedPoint == null) {
                            mSelectedPoint = LatLonPoint(point.latitude, point.longitude)
                        } else {
                            mSelectedPoint?.let { ponit ->
                                ponit.latitude = point.latitude
                                ponit.longitude = point.longitude
                            }
                        }
                        // On the first selection only, the submit button is revealed and slides
                        // up. Later selections just move the camera. onCameraChange contains the
                        // same block.
                        if (findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).visibility == View.GONE) {
                            findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).visibility = View.VISIBLE
                            findViewById<ImageView>(ViewIds.centerMarkerImg).setImageResource(R.drawable.icon_location_client)
                            animateLayoutUp()
                        }
                        moveCameraTo(point.latitude, point.longitude)
                    }
                }
            }
        }
    }

    /**
     * Moves both views 60dp up together over 200ms. translationY is an absolute offset, so running
     * the animation again leaves them at the same place.
     */
    private fun animateLayoutUp() {
        findViewById<ImageView>(ViewIds.mLocationViewImg).clearAnimation()
        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).clearAnimation()
        val iconLocationTranslateY = ObjectAnimator.ofFloat(findViewById<ImageView>(ViewIds.mLocationViewImg), "translationY", -DensityUtils.dpToPx(this, 60f).toFloat())
        val submitLayoutTranslateY = ObjectAnimator.ofFloat(findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout), "translationY", -DensityUtils.dpToPx(this, 60f).toFloat())
        AnimatorSet().apply {
            interpolator = AccelerateDecelerateInterpolator()
            play(iconLocationTranslateY).with(submitLayoutTranslateY)
            duration = 200L
            start()
        }
    }

    /**
     * 移动调节地图
     */
    private fun moveCameraTo(lat: Double, lng: Double) {
        // Every move uses zoom level 17.
        val update = CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 17f)
        mAmap.animateCamera(update)
    }

    private fun initGeocoder() {
        mGeocoderSearch = GeocodeSearch(this)
        mGeocoderSearch.setOnGeocodeSearchListener(this)
    }

    private fun initMap() {
        // The map is created with the saved bundle before its AMap object is read and configured.
        findViewById<MapView>(ViewIds.mMapView).onCreate(mSavedState)
        mAmap = findViewById<MapView>(ViewIds.mMapView).map
        if (DeviceInfo.isSdCardAvailable()) {
            // The style file on external storage replaces the default map look only if it exists.
            val customStylePath = DeviceInfo.getExternalStoragePath() + "/solrodor/knight/amap/style.data"
            if (File(customStylePath).exists()) {
                mAmap.setCustomMapStylePath(customStylePath)
                mAmap.setMapCustomEnable(true)
            }
        }
        mAmap.uiSettings.isZoomControlsEnabled = false
        mAmap.uiSettings.isRotateGesturesEnabled = false
        mAmap.uiSettings.isGestureScaleByMapCenter = false

        mAmap.setOnMapLoadedListener {
            // The first camera move, to the order's stored coordinates. Because mCameraFinished is
            // still false, this move does not overwrite the old-address display.
            moveCameraTo(mLat, mLng)
        }

        mAmap.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
                if (mCameraFinished) {
                    cameraPosition?.let {
                        val target = it.target
                        if (mSelectedPoint == null) {
                            mSelectedPoint = LatLonPoint(target.latitude, target.longitude)
                        } else {
                            mSelectedPoint?.apply {
                                latitude = target.latitude
                                longitude = target.longitude
                            }
                        }
                        // Searches within a radius of 200 around the point, in AMap coordinates.
                        // The answer arrives in onRegeocodeSearched.
                        val regeocodeQuery = RegeocodeQuery(mSelectedPoint, 200f, GeocodeSearch.AMAP)
                        mGeocoderSearch.getFromLocationAsyn(regeocodeQuery)
                    }
                }
                // Set after the check, so the first finish after load, or after a search-result
                // move, is skipped.
                mCameraFinished = true
            }

            override fun onCameraChange(cameraPosition: CameraPosition?) {
                // During a user drag, hides the old-address block and shows a loading label and
                // icon. It also puts the submit layout into loading and hides the keyboard until
                // the reverse geocode answers.
                if (mCameraFinished) {
                    findViewById<LinearLayout>(ViewIds.addressInfoLayout).visibility = View.GONE
                    findViewById<TextView>(ViewIds.addressText).text = getString(R.string.get_location_info)
                    findViewById<ImageView>(ViewIds.addressIconImg).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.addressIconImg).setImageResource(R.drawable.icon_location_select_loading)
                    (findViewById<TextView>(ViewIds.addressText).layoutParams as RelativeLayout.LayoutParams).let { lp ->
                        lp.leftMargin = DensityUtils.dpToPx(this@OrderChangeAddressActivity, 37f)
                        findViewById<TextView>(ViewIds.addressText).layoutParams = lp
                    }
                    findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).showLoading()
                    findViewById<EditText>(ViewIds.addressDetailText).isCursorVisible = false
                    KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.addressDetailText))

                    if (findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).visibility == View.GONE) {
                        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).visibility = View.VISIBLE
                        findViewById<ImageView>(ViewIds.centerMarkerImg).setImageResource(R.drawable.icon_location_client)
                        animateLayoutUp()
                    }
                }
            }
        })

        // Turns on the location layer that supplies mAmap.myLocation to the location button.
        mAmap.isMyLocationEnabled = true
        MyLocationStyle().run {
            myLocationIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_map_position_unusual))
            myLocationType(5)
            // A transparent fill and stroke hide the accuracy circle around the position icon.
            radiusFillColor(Color.argb(0, 0, 0, 0))
            strokeColor(Color.argb(0, 0, 0, 0))
            mAmap.myLocationStyle = this@run
        }

    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        // Loading is cleared before any checks, so the submit layout leaves its loading state even
        // when the query fails.
        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).hideLoading()
        findViewById<TextView>(ViewIds.addressText)
                .apply {
                    (layoutParams as RelativeLayout.LayoutParams).let { lp ->
                        lp.leftMargin = DensityUtils.dpToPx(this@OrderChangeAddressActivity, 37f)
                        this@OrderChangeAddressActivity.findViewById<TextView>(ViewIds.addressText).layoutParams = lp
                    }
                }
        // A null result shows the error label and returns before the selection fields are touched.
        if (result == null) {
            findViewById<ImageView>(ViewIds.addressIconImg).visibility = View.VISIBLE
            findViewById<ImageView>(ViewIds.addressIconImg).setImageResource(R.drawable.icon_location_select_loading)
            findViewById<TextView>(ViewIds.addressText).text = getString(R.string.get_location_info_error)
            return
        }

        findViewById<LinearLayout>(ViewIds.addressInfoLayout).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.addressInfoFlagText).text = getString(R.string.change_address_new)
        findViewById<TextView>(ViewIds.addressInfoFlagText).isSelected = true
        findViewById<ImageView>(ViewIds.addressIconImg).visibility = View.VISIBLE
        findViewById<ImageView>(ViewIds.addressIconImg).setImageResource(R.drawable.icon_location_select_new)
        findViewById<RelativeLayout>(ViewIds.addressDetailLayout).visibility = View.VISIBLE
        // The name is reset before the POIs are read. A result with no POIs therefore leaves
        // nothing selected, and submission is refused.
        mSelectedName = null
        findViewById<TextView>(ViewIds.addressInfoText).text = ""
        result.regeocodeAddress?.let {
            it.pois?.let { pois ->
                if (!pois.isEmpty()) {
                    // Only the first POI is used.
                    mSelectedName = pois[0].title
                    findViewById<TextView>(ViewIds.addressInfoText).text = pois[0].title
                    findViewById<TextView>(ViewIds.addressText).text = pois[0].title
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // The MapView and the popup's map are driven from the activity lifecycle, here and in
        // onSaveInstanceState, onDestroy and onResume.
        findViewById<MapView>(ViewIds.mMapView).onPause()
        mPopup?.pauseMap()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        findViewById<MapView>(ViewIds.mMapView).onSaveInstanceState(outState)
        mPopup?.onMapSaveState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The statics are kept across rotation, so the recreated activity reads the same order.
        if (!isChangingConfigurations) {
            sCurrentData = null
            sCurrentOrder = null
        }
        findViewById<MapView>(ViewIds.mMapView).onDestroy()
        mPopup?.destroyMap()
    }

    override fun onPayStart() {
        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).hideLoading()
    }

    /**
     * With an option set, opens the popup over the whole window. The popup's map gets the saved
     * bundle and is resumed, and its retry calls presenter.changeAddress with the option key. With
     * no option, the new address, coordinates and payModel are written into the shared Order
     * instance, and the activity returns RESULT_OK. A null result or null data only clears the
     * loading state.
     */
    override fun onPayResult(result: MotherModel<PayModel>?) {
        findViewById<LoadingStateLayout>(ViewIds.mSubmitLayout).hideLoading()
        result?.let {
            it.data?.let { data ->
                var name = mSelectedName ?: ""
                if (!TextUtils.isEmpty(mAddressDetail)) {
                    name += mAddressDetail
                }
                if (sCurrentData != null) {
                    mPopup = ChangeAddressPopup(this, object : ChangeAddressPopup.ActionCallback {
                        override fun onRetry() {
                            presenter?.changeAddress(sCurrentData?.key ?: "")
                        }
                    })
                    mPopup?.showAtLocation(window.decorView, Gravity.NO_GRAVITY, 0, 0)
                    mPopup?.onMapCreate(mSavedState)
                    mPopup?.resumeMap()
                    mPopup?.bindAddressChange(data, sCurrentOrder!!, mSelectedPoint!!, name, isShopAddress)
                } else {
                    sCurrentOrder?.user_address = name
                    sCurrentOrder?.user_lat = mSelectedPoint!!.latitude
                    sCurrentOrder?.user_lng = mSelectedPoint!!.longitude
                    sCurrentOrder?.payModel = data
                    setResult(RESULT_OK, Intent())
                    finish()
                }
            }
        }
    }

    override fun onPayFinish() {
        mPopup?.showLoading()
    }

    /**
     * errno 0 on this channel counts as success: the popup closes, isShopAddress chooses the toast
     * text, and RESULT_OK is returned. Any other errno, or null data, puts the popup back into
     * loading.
     */
    override fun onPayError(data: MotherModel<String>?) {
        data?.let {
            if (it.errno == 0) {
                mPopup?.dismiss()
                ToastManager.getInstance().show(R.drawable.icon_toast_success, getString(if (isShopAddress) R.string.fetch_address_update_success else R.string.send_address_update_success))
                setResult(RESULT_OK, Intent())
                finish()
            } else {
                mPopup?.showLoading()
            }
            return
        }
        mPopup?.showLoading()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(ViewIds.mMapView).onResume()
        mPopup?.resumeMap()
    }


    /**
     * The keyboard is hidden after super.finish, using the detail field as the focus target.
     */
    override fun finish() {
        super.finish()
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.addressDetailText))
    }

    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        super.onBeforeCreate(savedInstanceState)
        // Kept for initMap and for the popup's map.
        mSavedState = savedInstanceState
    }

}
