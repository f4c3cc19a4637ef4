/*
 * Shows a popup that asks the user to confirm a changed fetch or delivery address. It shows a
 * fixed, non-interactive map centred on the new point, the old address, the change in distance and
 * the delivery fee figures. The constructor inflates the layout, finds the views, sets up the map
 * and configures the window, in that order. The host passes the map lifecycle through onMapCreate,
 * resumeMap, pauseMap, onMapSaveState and destroyMap, then fills the content with
 * bindAddressChange. A retry tap on the submit layout goes to callBack.onRetry, and showLoading
 * and hideLoading switch that layout's state.
 */
package com.solrodor.knight.order.popup

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayModel
import com.solrodor.push.core.util.PushLogger
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.io.File
import java.text.DecimalFormat

/**
 * 改址
 */
class ChangeAddressPopup(private val activity: Activity,
                         private val callBack: ActionCallback) : BasePopupWindow(activity) {

    /**
     * Receives the submit layout's retry click; the popup does not dismiss itself when it fires.
     */
    interface ActionCallback {
        fun onRetry()
    }

    private lateinit var parentView: View
    private lateinit var bottomLayout: LinearLayout
    private lateinit var closeImg: ImageView
    private lateinit var titleText: TextView
    private lateinit var addressInfoText: TextView
    private lateinit var mapView: TextureMapView
    private lateinit var addressInfoFlagText: TextView
    private lateinit var oldAddressLayout: RelativeLayout
    private lateinit var oldAddressNameText: TextView
    private lateinit var oldAddressText: TextView
    private lateinit var distanceLayout: RelativeLayout
    private lateinit var distanceText: TextView
    private lateinit var deliveryPriceChangeLayout: RelativeLayout
    private lateinit var changeDeliveryPriceText: TextView
    private lateinit var oldDeliveryPriceLayout: RelativeLayout
    private lateinit var oldDeliveryPriceText: TextView
    private lateinit var currentDeliveryPriceLayout: RelativeLayout
    private lateinit var currentDeliveryPriceText: TextView
    private lateinit var submitLayout: LoadingStateLayout
    private lateinit var amap: AMap
    /**
     * Prints up to two decimals and drops trailing zeros, so 1200 cents becomes 12 and 1250 cents
     * becomes 12.5.
     */
    private val priceFormat = DecimalFormat("#######.##")

    /**
     * initViews must run before configurePopup because it assigns contentView and every lateinit
     * view that the later methods use.
     */
    init {
        initViews()
        configurePopup()
    }

    @SuppressLint("SetTextI18n")
    fun initViews() {
        parentView = View.inflate(activity, R.layout.popup_change_address_check_layout, null)
        titleText = parentView.findViewById(R.id.mTitleText)
        bottomLayout = parentView.findViewById(R.id.popup_bottom_layout)
        closeImg = parentView.findViewById(R.id.mCloseImg)
        mapView = parentView.findViewById(R.id.mMapView)
        addressInfoText = parentView.findViewById(R.id.addressInfoText)
        addressInfoFlagText = parentView.findViewById(R.id.addressInfoFlagText)
        oldAddressLayout = parentView.findViewById(R.id.oldAddressLayout)
        oldAddressNameText = parentView.findViewById(R.id.oldAddressNameText)
        oldAddressText = parentView.findViewById(R.id.oldAddressText)
        distanceLayout = parentView.findViewById(R.id.distanceLayout)
        distanceText = parentView.findViewById(R.id.distanceText)
        deliveryPriceChangeLayout = parentView.findViewById(R.id.deliveryPriceChangeLayout)
        changeDeliveryPriceText = parentView.findViewById(R.id.changeDeliveryPriceText)
        oldDeliveryPriceLayout = parentView.findViewById(R.id.oldDeliveryPriceLayout)
        oldDeliveryPriceText = parentView.findViewById(R.id.oldDeliveryPriceText)
        currentDeliveryPriceLayout = parentView.findViewById(R.id.currentDeliveryPriceLayout)
        currentDeliveryPriceText = parentView.findViewById(R.id.currentDeliveryPriceText)
        submitLayout = parentView.findViewById(R.id.mSubmitLayout)
        addressInfoFlagText.isSelected = true
        closeImg.setOnClickListener {
            dismiss()
        }

        // 确认按钮
        submitLayout.mOnStateClickListener = object : LoadingStateLayout.OnStateClickListener {
            override fun onRetry(view: View) {
                callBack.onRetry()
            }
        }



        // The map is taken from the view that was just inflated, so it exists before the host
        // forwards onCreate to mapView.
        amap = mapView.map

        // The custom style is applied only when external storage is available and the style file
        // exists; otherwise the map keeps its default style.
        if (DeviceInfo.isSdCardAvailable()) {
            val path = "${DeviceInfo.getExternalStoragePath()}/solrodor/knight/amap/style.data"
            if (File(path).exists()) {
                amap.setCustomMapStylePath(path)
                amap.setMapCustomEnable(true)
            }
        }
        // With zoom, rotate and scroll gestures all off, the map works as a static picture, and
        // only the animateCamera call in bindAddressChange moves it.
        amap.uiSettings.isZoomControlsEnabled = false
        amap.uiSettings.isRotateGesturesEnabled = false
        amap.uiSettings.isGestureScaleByMapCenter = false
        amap.uiSettings.isZoomGesturesEnabled = false
        amap.uiSettings.isScrollGesturesEnabled = false

        // A tap on the root view dismisses the popup, just as a tap on closeImg does.
        parentView.setOnClickListener {
            dismiss()
        }
        contentView = parentView
    }

    /**
     * The window takes focus and ignores touches outside it, and it spans the full width with a
     * height that wraps its content.
     */
    fun configurePopup() {
        isOutsideTouchable = false
        isFocusable = true
        setBackgroundDrawable(BitmapDrawable())
        height = LinearLayout.LayoutParams.WRAP_CONTENT
        width = LinearLayout.LayoutParams.MATCH_PARENT
    }

    fun resumeMap() {
        mapView.onResume()
    }

    fun pauseMap() {
        mapView.onPause()
    }

    fun destroyMap() {
        mapView.onDestroy()
    }

    @SuppressLint("SetTextI18n")
    fun bindAddressChange(
        payModel: PayModel,
        detail: Order,
        point: LatLonPoint,
        newAddress: String,
        onFetch: Boolean) {
        // onFetch chooses the fetch or send strings and shop_address or user_address as the old
        // address shown below.
        titleText.text = activity.getString(if (onFetch) R.string.check_new_fetch_locatin else R.string.check_new_send_locatin)
        // Zoom level 17 centres the camera on the new point; the camera is animated because
        // gestures are disabled.
        amap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(point.latitude, point.longitude), 17F))
        addressInfoText.text = newAddress
        oldAddressNameText.text = activity.getString(if (onFetch) R.string.old_fetch_address_name else R.string.old_send_address_name)
        oldAddressText.text = if (onFetch) detail.shop_address else detail.user_address
        // Only the value 1 shows the old and new price rows; any other value hides them.
        if (payModel.need_pay_additional == 1) { // 需要支付
            oldDeliveryPriceLayout.visibility = View.VISIBLE
            currentDeliveryPriceLayout.visibility = View.VISIBLE
        } else {
            oldDeliveryPriceLayout.visibility = View.GONE
            currentDeliveryPriceLayout.visibility = View.GONE
        }
        // Prices are in cents; a value of zero or less shows as 0 rather than as a negative
        // amount.
        if (payModel.new_delivery_price > 0) {
            currentDeliveryPriceText.text = activity.getString(R.string.format_price,
                priceFormat.format(payModel.new_delivery_price.toFloat() / 100) + " ")
        } else {
            currentDeliveryPriceText.text = activity.getString(R.string.format_price, "0 ")
        }

        if (payModel.old_delivery_price > 0) {
            oldDeliveryPriceText.text = activity.getString(R.string.format_price,
                priceFormat.format(payModel.old_delivery_price.toFloat() / 100) + " ")
        } else {
            oldDeliveryPriceText.text = activity.getString(R.string.format_price, "0 ")
        }

        // The change in cents carries its own sign: +350 shows as +3.5 with the color_e7091d
        // color, and -200 shows as -2, because DecimalFormat adds the minus sign, in the same
        // color. Zero shows 0 in color_333333.
        val deliveryPriceChange = payModel.delivery_price_change
        if (payModel.need_pay_additional == 1) { // 需要支付
            // 单位是分
            if (deliveryPriceChange > 0) {
                changeDeliveryPriceText.setTextColor(activity.resources.getColor(R.color.color_e7091d))
                changeDeliveryPriceText.text = activity.getString(R.string.format_price, "+" + priceFormat.format(deliveryPriceChange.toFloat() / 100) + " ")
            } else if (deliveryPriceChange < 0) {
                changeDeliveryPriceText.setTextColor(activity.resources.getColor(R.color.color_e7091d))
                changeDeliveryPriceText.text = activity.getString(R.string.format_price, priceFormat.format(deliveryPriceChange.toFloat() / 100) + " ")
            } else {
                changeDeliveryPriceText.setTextColor(activity.resources.getColor(R.color.color_333333))
                changeDeliveryPriceText.text = activity.getString(R.string.format_price, "0 ")
            }
        } else {
            // When no extra payment is needed, the no_delivery_fee_payable text replaces any
            // amount, whatever the value of delivery_price_change.
            changeDeliveryPriceText.setTextColor(activity.resources.getColor(R.color.color_999999))
            changeDeliveryPriceText.text = activity.getString(R.string.no_delivery_fee_payable)
        }

        val totalDistanceMeterChange = payModel.total_distance_meter_change
        // The ranges are split three ways. A value from 1 to 999 is shown in meters, so 532
        // becomes "532 ". A value of 1000 or more is shown in kilometers, so 2500 becomes "2.5 ".
        // A value of zero or less, including a negative change, is shown as 0 kilometers.
        if (totalDistanceMeterChange !in 1..999) {
            if (payModel.total_distance_meter_change < 1000) {
                distanceText.text = activity.getString(R.string.format_distance_kilometer, "0 ")
            } else {
                distanceText.text = activity.getString(R.string.format_distance_kilometer,
                    priceFormat.format(payModel.total_distance_meter_change.toFloat() / 1000) + " ")
            }
        } else {
            distanceText.text = activity.getString(R.string.format_distance_meter, totalDistanceMeterChange.toString() + " ")
        }

        // post delays the log until after layout, so the logged height and bottom are measured
        // values and not zero.
        bottomLayout.post {
            PushLogger.error("bottomLayout height -> ${bottomLayout.height} bottom ${bottomLayout.bottom}")
        }
    }

    fun showLoading() {
        submitLayout.showLoading()
    }

    fun hideLoading() {
        submitLayout.hideLoading()
    }

    /**
     * This override does not call super.dismiss itself; closing the window is left to the
     * base-class helpers called in removeParentViews. The map view is destroyed on every dismiss,
     * whether it comes from the close image or from a tap on the root view.
     */
    override fun dismiss() {
        removeParentViews()
        mapView.onDestroy()
    }

    /**
     * The whole popup view and the bottom panel go to separate base-class helpers, so both animate
     * on the way out.
     */
    private fun removeParentViews() {
        fadeOutAndDismiss(parentView)
        slideOut(bottomLayout)
    }

    /**
     * Forwards the host's saved state to the map view.
     */
    fun onMapCreate(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
    }

    fun onMapSaveState(outState: Bundle?) {
        mapView.onSaveInstanceState(outState)
    }

    /**
     * The window is shown first and the views are animated afterwards, because the animations need
     * the content attached to the window.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(parentView)
        slideIn(bottomLayout)
    }
}
