/*
 * Drives one step of an order, either picking it up from the shop or delivering it to the user,
 * and lets the courier review and change it before confirming. start() parks the order and a
 * result callback in static fields. onCreate lays out the screen, and each bind step reads that
 * order, choosing pickup or delivery content from its status. Weight, insured value and
 * send-address edits, scanned bill ids and picked photos all write back into the same order, and
 * pay-model changes go through applyPayModel, which re-renders the price area. The submit button
 * first checks the photos, then either checks payment or posts the pickup, and each outcome is
 * reported through resultCallback before a delayed finish.
 */
package com.solrodor.knight.order.ui.activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.TitleView
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.code.DialogButton
import com.solrodor.knight.code.DialogInfo
import com.solrodor.knight.code.QrScanResultHandler
import com.solrodor.knight.code.ResultCallback
import com.solrodor.knight.code.ScanAction
import com.solrodor.knight.code.ScanOptions
import com.solrodor.knight.code.ui.ScanCodeActivity
import com.solrodor.knight.ext.addOnEndListener
import com.solrodor.knight.ext.addOnStartListener
import com.solrodor.knight.ext.applyPayModel
import com.solrodor.knight.ext.dispatchByStatus
import com.solrodor.knight.ext.getDeliveredPicCount
import com.solrodor.knight.ext.getDeliveryPayState
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.getPayMethod
import com.solrodor.knight.ext.getPayState
import com.solrodor.knight.ext.getPickupPicCount
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.onAcceptedOrArrivedOrder as onAcceptedOrArrived
import com.solrodor.knight.ext.onFetchedOrArrivedUser
import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OriginalPayState
import com.solrodor.knight.models.PayMethodEnum
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.models.PayResult
import com.solrodor.knight.models.PayResultModel
import com.solrodor.knight.models.PayState
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.detail.OrderCompleteHelper
import com.solrodor.knight.order.detail.OrderOperateHelper
import com.solrodor.knight.order.detail.PicUploadManager
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.popup.InsuredPopup
import com.solrodor.knight.order.popup.OrderPayPopup
import com.solrodor.knight.order.popup.WeightInputPopup
import com.solrodor.knight.order.task.PayDeliveryCostResultTask
import com.solrodor.knight.order.task.PayResultParam
import com.solrodor.knight.order.task.PickupOrderParam
import com.solrodor.knight.order.task.PickupOrderTask
import com.solrodor.knight.order.task.ValiDateBillIdTask
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.multishootcamera.CameraLauncher
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.push.core.PushInitializer
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout

import java.text.DecimalFormat
import java.util.LinkedList

/**
 * Has no presenter, since createPresenterProxy returns null; all network work goes through execute
 * calls on the task types, and their callbacks touch views directly.
 */
class OrderFlowActivity : BaseActivity<LifecycleCallback>() {

    /**
     * A new popup replaces this one each time the payment query finds the order failed or unpaid.
     */
    private var payResultPopup: OrderPayPopup? = null
    /**
     * The pattern "0.##" keeps at most two decimals and drops trailing zeros, so 1250 divided by
     * 100 prints 12.5 and 1200 divided by 100 prints 12.
     */
    private val decimalFormat by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { DecimalFormat("0.##") }
    /**
     * One builder is reused for the amount-due text; bindPriceInfo clears both its text and its
     * spans before each rebuild.
     */
    private val spannableBuilder by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        SpannableStringBuilder()
    }
    /**
     * A single span instance is shared across rebuilds and attached again to the new range each
     * time.
     */
    private val priceColorSpan by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        ForegroundColorSpan(resources.getColor(R.color.color_F94C09))
    }
    var orderCompleteHelper: OrderCompleteHelper? = null
    /**
     * The number of photos the camera and uploader allow. bindPhotos resets it to 10 and may
     * replace it with the order's pickup or delivery photo count, and isPhotoRequirementMet uses
     * it for insured pickups.
     */
    private var photoCount = 10
    /**
     * Built on the first openScanner call and reused for later scans.
     */
    private var scanOptions: ScanOptions.Builder? = null
    /**
     * Set when a scanned code passes the length check, so the asynchronous bill-id validation can
     * answer the scanner screen later; showScanResultError also reports through it.
     */
    private var scanCallback: ResultCallback<Any?>? = null
    /**
     * Created once in bindPhotos and null until then, which checkPhotoCount treats as no photos
     * taken.
     */
    private var photoSelector: PicUploadManager? = null
    /**
     * The add-more tile for the photo grid, inflated once and reused.
     */
    private var emptyPhotoView: View? = null
    /**
     * The photos last returned by the camera; the add-more tile passes them back to the camera so
     * it starts with the current picks.
     */
    private var photoUris = LinkedList<PicUrlData>()
    /**
     * Both popups are created on the first tap and then reused, so each keeps the order it was
     * built with.
     */
    private var insuredPopup: InsuredPopup? = null
    private var weightPopup: WeightInputPopup? = null
    /**
     * The last model passed to applyPayModel.
     */
    private var payModel: PayModel? = null

    //提交
    private fun submitPickupOrder(order: Order) {

        // Numeric fields go out as strings; pic_urls and sf_bill_id are whatever
        // validateAndSavePhotos, the scanner or the bill-id result wrote into the order.
        val param = PickupOrderParam(
            order.order_id,
            order.order_status.toString(),
            order.weight.toString(),
            order.price_info.unpaid_money.toString(),
            declared_value = order.insured_info.declared_value.toString(),
            goods_type = order.insured_info.goods_type,
            sf_bill_id = order.sf_bill_id,
            pic_urls = order.picUrls,
            user_address = order.user_address,
            user_lat = order.user_lat.toString(),
            user_lng = order.user_lng.toString()
        )

        // Only errno 0 counts as success; a null model or any other errno leaves the screen open
        // with no message.
        PickupOrderTask.execute(param) { it: MotherModel<String>? ->
            if (it != null && it.errno == 0) {
                resultCallback?.invoke(
                    OrderCallBackModel(
                        0,
                        OrderStatus.FETCHED
                    )
                )
                this@OrderFlowActivity.finish()
            }

            // The loading state is hidden 300 ms later on every path, the same delay finish()
            // uses.
            findViewById<LoadingStateLayout>(R.id.submitLayout).postDelayed({
                findViewById<LoadingStateLayout>(R.id.submitLayout).hideLoading()
            }, 300L)


        }
    }

    /**
     * Shows the photo section, then sizes it by the order's status.
     */
    private fun bindPhotos(order: Order) {
        findViewById<RelativeLayout>(R.id.photoLayout).visibility = View.VISIBLE
        // Reset before the status checks so a later call starts from the default.
        photoCount = 10


        // A pickup keeps 10 unless the order gives a positive pickup photo count.
        order.onAcceptedOrArrived {
            if (getPickupPicCount(order) > 0) {
                photoCount = getPickupPicCount(order)
            }
        }
        // Delivery uses the delivered photo count; when that count is not positive, the whole
        // photo section is hidden.
        order.onFetchedOrArrivedUser {
            if (getDeliveredPicCount(order) > 0) {
                photoCount = getDeliveredPicCount(order)
            } else {
                findViewById<RelativeLayout>(R.id.photoLayout).visibility = View.GONE
            }
        }

        // The manager is built once with the count known now; later calls only adjust it through
        // setMaxCount.
        if (photoSelector == null) {


            // The first callback restores the empty prompt when it reports 0, hiding the grid,
            // showing the prompt and re-enabling the tap, which reverses onPhotosPicked. The
            // second callback turns the label back from the warning color once it reports more
            // than 0.
            photoSelector = PicUploadManager(this, findViewById(R.id.photoGridLayout), "1",
                photoCount,
                { num ->
                    if (num == 0) {
                        findViewById<GridLayout>(R.id.photoGridLayout).visibility = View.GONE
                        findViewById<TextView>(R.id.goodsPhotoText).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.goodsPhotoAddImg).visibility = View.VISIBLE
                        findViewById<View>(R.id.photoCliclView).isEnabled = true
                    }
                },
                { num ->
                    if (num > 0) {
                        findViewById<TextView>(R.id.goodsPhotoNameText).setTextColor(resources.getColor(R.color.color_666666))
                    }
                })
        }


        photoSelector?.setMaxCount(photoCount)



        // Opens the camera allowing up to photoCount shots, with no previous picks.
        findViewById<View>(R.id.photoCliclView).setOnClickListener {
            CameraLauncher.startCameraForResult(this@OrderFlowActivity, photoCount, null)
        }

    }

    /**
     * The gate for a submit tap. It returns false, after a toast, when required photos are missing
     * or still uploading, and returns true when there is no current order.
     */
    private fun validateAndSavePhotos(): Boolean {
        val photoUrls = photoSelector?.getJoinedPicUrls() ?: ""
        currentOrder?.run {
            if (!isPhotoRequirementMet(this)) {
                return false
            }
            // The URLs are copied only after the check passes; an empty join leaves any earlier
            // picUrls in place.
            if (!TextUtils.isEmpty(photoUrls)) {
                picUrls = photoUrls
            }
        }

        return true
    }

    /**
     * Each return inside the when exits the whole function, so only the insured-pickup and
     * delivery branches reach the final checkPhotoCount. The count passed only decides whether
     * photos are needed: 0 means none, and any other number means at least one uploaded photo. A
     * pickup needs pickup_pic_num only when must_take_pickup_pic is 1. A null count, or any other
     * status, needs nothing.
     */
    private fun isPhotoRequirementMet(order: Order): Boolean {
        val num = when {
            order.isAcceptedOrArrived() -> {
                val info = order.insured_info
                // photoCount is 10 or a positive pickup count here, so an insured pickup with a
                // declared value always requires photos.
                if (info != null && info.declared_value > 0) photoCount
                else {
                    val pickupNum = order.pickup_pic_num ?: return true
                    return if (order.must_take_pickup_pic == 1) checkPhotoCount(pickupNum) else true
                }
            }
            order.isFetchedOrArrivedUser() -> order.delivered_pic_num ?: return true
            else -> return true
        }
        return checkPhotoCount(num)
    }

    /**
     * Clicking the tile relaunches the camera with photoUris as they stand at the time of the
     * click.
     */
    private fun createEmptyPhotoView(): View {
        if (emptyPhotoView == null) {
            emptyPhotoView = View.inflate(this, R.layout.custom_view_empty_for_shoot, null)
            emptyPhotoView?.setOnClickListener {
                CameraLauncher.startCameraForResult(this@OrderFlowActivity, photoCount, photoUris)
            }
        }
        return emptyPhotoView!!
    }

    /**
     * A nonzero num is never compared with the picture count. The checks run in order: no
     * uploader, then pictures present but not all uploaded, then an empty URL join. Each failure
     * shows a toast and returns false.
     */
    private fun checkPhotoCount(num: Int): Boolean {
        // Zero means no photos are required.
        if (num == 0) return true
        // Sets the label to the warning color; the uploader's count callback in bindPhotos turns
        // it back.
        if (photoSelector == null) {
            ToastManager.getInstance().show("请拍摄货品照片", Gravity.CENTER)
            findViewById<TextView>(R.id.goodsPhotoNameText).setTextColor(resources.getColor(R.color.color_F94C09))
            return false
        }
        val photoUrls = photoSelector?.getJoinedPicUrls() ?: ""
        val allUpload = photoSelector?.isAllUploaded() ?: false
        val picCount = photoSelector?.getPicCount() ?: 0
        if (!allUpload && picCount > 0) {
            ToastManager.getInstance().show("照片上传未完成", Gravity.CENTER)
            return false
        }


        if (TextUtils.isEmpty(photoUrls)) {
            ToastManager.getInstance().show("请拍摄货品照片", Gravity.CENTER)
            findViewById<TextView>(R.id.goodsPhotoNameText).setTextColor(resources.getColor(R.color.color_F94C09))
            return false
        }

        // Reached only with a non-empty join; once every upload is done, the label goes back to
        // its normal color.
        if (allUpload && !TextUtils.isEmpty(photoUrls)) {
            findViewById<TextView>(R.id.goodsPhotoNameText).setTextColor(resources.getColor(R.color.color_666666))
        }
        return true
    }

    // Submit button (LoadingRetryListener): a tap goes through only when the photos are in place;
    // then it pays what is unpaid, or completes the pickup.
    fun interceptLongClick() = validateAndSavePhotos()
    fun payOrder(order: Order) = queryPayResult(order)
    fun completeOrder(order: Order) = submitPickupOrder(order)

    /**
     * Asks the server for this order's payment state and acts on the answer.
     */
    private fun queryPayResult(order: Order) {
        val param = PayResultParam(order.order_id, "")
        PayDeliveryCostResultTask.execute(param) { resultModel: MotherModel<PayResultModel>? ->


            if (resultModel != null && resultModel.errno == 0) {
                val data = resultModel.data
                if (data != null) {

                    val payState = data.payresult
                    // A failed or unpaid order opens the payment popup over the whole window.
                    if (payState == PayResult.Failed.value || payState == PayResult.Unpaid.value) {
                        payResultPopup = OrderPayPopup(this, order) { popModel ->
                            if (popModel.code == 0) {
                                // Only a successful popup result reporting FETCHED or COMPLETE is
                                // forwarded and closes the screen; any other state leaves the
                                // screen as it is.
                                when (popModel.state) {
                                    OrderStatus.FETCHED, OrderStatus.COMPLETE -> {
                                        resultCallback?.invoke(popModel)
                                        this@OrderFlowActivity.finish()

                                    }
                                    else -> Unit
                                }


                            }
                        }

                        payResultPopup?.showAtLocation(window.decorView, 0, 0, 0)
                    } else if (payState == PayResult.Processing.value) {
                        ToastManager.getInstance().show("正在支付中，请稍后！", Gravity.CENTER)
                    } else if (payState == PayResult.Success.value) {
                        ToastManager.getInstance().show("支付成功！", Gravity.CENTER)
                        currentOrder?.let {
                            resultCallback?.invoke(
                                OrderCallBackModel(
                                    0,
                                    it.getOrderStatus()
                                )
                            )
                        }
                        this@OrderFlowActivity.finish()
                    }
                }
            }

            // Runs for every result, including a null model or a nonzero errno, which show nothing
            // else.
            findViewById<LoadingStateLayout>(R.id.submitLayout).postDelayed({
                findViewById<LoadingStateLayout>(R.id.submitLayout).hideLoading()
            }, 300L)
        }
    }


    /**
     * Re-run on every pay-model change. Each amount is divided by 100 for display, so a
     * total_price of 12345 shows as 123.45.
     */
    private fun bindPriceInfo() {
        currentOrder?.let {
            val priceInfo = it.price_info


            // The first matching case wins, so a CollectPay order at pickup shows 到付 whatever its
            // pay state. A part-paid order adds the paid amount: paid_amount 800 gives 已支付8元.
            val stateDesc = when {
                it.isAcceptedOrArrived() && it.getPayMethod() == PayMethodEnum.CollectPay -> "到付"
                it.getPayState() == PayState.Unpaid -> "未支付"
                it.getPayState() == PayState.Paid -> "已全部支付"
                it.getPayState() == PayState.PartPaid -> "已支付" +
                        decimalFormat.format(priceInfo.paid_amount.toFloat() / 100) + "元"

                else -> ""
            }

            // The total and the state label are the two format arguments of order_total_fee.
            findViewById<TextView>(R.id.payNeedDescText).text = getString(
                R.string.order_total_fee,
                decimalFormat.format(priceInfo.total_price.toFloat() / 100f),
                stateDesc
            )

            findViewById<TextView>(R.id.originalFeeText).text =
                decimalFormat.format(priceInfo.old_delivery_price / 100f) + "元"
            findViewById<TextView>(R.id.originalFeeStatusText).visibility = View.VISIBLE
            // Any other delivery pay state keeps whatever colors and status text the views already
            // had.
            when (it.getDeliveryPayState()) {
                OriginalPayState.UnPaid -> {
                    findViewById<TextView>(R.id.originalFeeText).setTextColor(resources.getColor(R.color.color_F94C09))
                    findViewById<TextView>(R.id.originalFeeStatusText).setTextColor(resources.getColor(R.color.color_F94C09))
                    findViewById<TextView>(R.id.originalFeeStatusText).text = "（未支付）"
                }
                OriginalPayState.Paid -> {
                    findViewById<TextView>(R.id.originalFeeText).setTextColor(resources.getColor(R.color.color_333333))
                    findViewById<TextView>(R.id.originalFeeStatusText).setTextColor(resources.getColor(R.color.color_999999))
                    findViewById<TextView>(R.id.originalFeeStatusText).text = "（已支付）"
                }
                else -> {
                }
            }
            // For a CollectPay pickup, this hides the status text and greys the fee, overriding
            // the colors set above.
            if (it.isAcceptedOrArrived() && it.getPayMethod() == PayMethodEnum.CollectPay) {
                findViewById<TextView>(R.id.originalFeeStatusText).visibility = View.GONE
                findViewById<TextView>(R.id.originalFeeText).setTextColor(resources.getColor(R.color.color_333333))
            }

            val changePrice = priceInfo.delivery_price_change

            this.bindPriceChange(it, changePrice, findViewById(R.id.changePriceText))

            //保价
            val insuredChange = priceInfo.insured_price_change

            this.bindPriceChange(it, insuredChange, findViewById(R.id.insuredPriceText))

            //未支付金额
            if ((it.price_info.unpaid_money > 0) && (it.getPayMethod() != PayMethodEnum.CollectPay || !it.isAcceptedOrArrived())) {
                // The amount due is shown only when something is unpaid and the order is not a
                // CollectPay pickup. Clearing the spans and the text first keeps repeated binds
                // from stacking old content.
                spannableBuilder.clearSpans()
                spannableBuilder.clear()
                spannableBuilder.append("需收款 ")
                // The span starts after the label, so only the amount and 元 get the price color;
                // unpaid_money 550 gives "需收款 5.5元" with "5.5元" colored.
                val startIndex = spannableBuilder.length
                spannableBuilder.append(decimalFormat.format(priceInfo.unpaid_money / 100f)).append("元")
                // EXCLUSIVE_INCLUSIVE makes the span grow with any text appended at its end.
                spannableBuilder.setSpan(
                    priceColorSpan,
                    startIndex,
                    spannableBuilder.length,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
                findViewById<TextView>(R.id.payNeedText).text = spannableBuilder
                findViewById<TextView>(R.id.submitText).text = "确认并收款"
            } else {
                // When nothing is due, or for a CollectPay pickup, the label is plain and the
                // button reads 确认.
                findViewById<TextView>(R.id.payNeedText).text = "无需收款"
                findViewById<TextView>(R.id.submitText).text = "确认"
            }
        }
    }

    /**
     * A positive change gets an explicit "+", while a negative one already carries "-" from the
     * formatter. So 250 shows +2.5元, -300 shows -3元, and 0 shows 0元 in the normal color.
     */
    private fun bindPriceChange(order: Order, priceChange: Int, tv: TextView) {
        if (priceChange > 0) {
            tv.setTextColor(resources.getColor(R.color.color_F94C09))
            tv.text = "+" + decimalFormat.format(priceChange.toFloat() / 100) + "元"
        } else if (priceChange == 0) {
            tv.setTextColor(resources.getColor(R.color.color_333333))
            tv.text = decimalFormat.format(priceChange.toFloat() / 100) + "元"
        } else {
            tv.setTextColor(resources.getColor(R.color.color_F94C09))
            tv.text = decimalFormat.format(priceChange.toFloat() / 100) + "元"
        }
        // A CollectPay pickup forces the normal color whatever the sign.
        if (order.isAcceptedOrArrived() && order.getPayMethod() == PayMethodEnum.CollectPay) {
            tv.setTextColor(resources.getColor(R.color.color_333333))
        }
    }

    /**
     * Pickup shows the shop's address and contact, and delivery shows the user's;
     * OrderDisplayHelper shortens the names and masks the phones.
     */
    private fun bindAddress(order: Order) {

        order.dispatchByStatus(onAcceptedOrArrived = {
            findViewById<TextView>(R.id.addressNameText).text = order.shop_address
            findViewById<TextView>(R.id.addressDescText).text =
                OrderDisplayHelper.shortenName(order.shop_name) + " " + OrderDisplayHelper.maskPhone(order.shop_phone)
        }, onFetchedOrArrivedUser = {
            findViewById<TextView>(R.id.addressNameText).text = order.user_address
            findViewById<TextView>(R.id.addressDescText).text =
                OrderDisplayHelper.shortenName(order.user_name) + " " + OrderDisplayHelper.maskPhone(order.user_phone)
        })
    }

    /**
     * The weight row appears only for pickups; delivery hides it.
     */
    private fun bindWeight(order: Order) {

        order.dispatchByStatus(onAcceptedOrArrived = {


            val modify_weight = order.can_modify_weight
            if (modify_weight == null || modify_weight != 1) {
                // Editing is allowed only when can_modify_weight is exactly 1. Otherwise the click
                // listener is still attached, but the disabled view does not fire it.
                findViewById<ImageView>(R.id.weightEditImg).visibility = View.INVISIBLE
                findViewById<View>(R.id.weightClickView).isEnabled = false
            } else {
                findViewById<ImageView>(R.id.weightEditImg).visibility = View.VISIBLE
                findViewById<View>(R.id.weightClickView).isEnabled = true
            }

            findViewById<View>(R.id.weightClickView).setOnClickListener {
                // The popup is built on the first tap. Its callback shows the new weight divided
                // by 1000, so 2500 shows 2.5公斤, and passes the returned pay model to applyPayModel
                // so the prices refresh.
                if (weightPopup == null) {
                    weightPopup = WeightInputPopup(
                        this@OrderFlowActivity,
                        order
                    ) { weight, model ->
                        findViewById<TextView>(R.id.weightText).setText(decimalFormat.format(weight.toFloat() / 1000) + "公斤")
                        applyPayModel(model)
                    }
                }


                weightPopup?.showAtLocation(window.decorView, 0, 0, 0)
            }


            findViewById<TextView>(R.id.weightText).setText(decimalFormat.format(order.weight.toFloat() / 1000) + "公斤")
        }, onFetchedOrArrivedUser = {
            findViewById<RelativeLayout>(R.id.weightLayout).visibility = View.GONE
        })


    }

    /**
     * The bill-id row is shown only for pickups whose show_sf_bill_id is 1.
     */
    private fun bindBillId(order: Order) {


        order.dispatchByStatus(onAcceptedOrArrived = {
            findViewById<RelativeLayout>(R.id.billIdLayout).visibility =
                if (order.show_sf_bill_id != null && order.show_sf_bill_id == 1) View.VISIBLE else View.GONE
            if (!TextUtils.isEmpty(order.sf_bill_id)) {
                // An existing bill id is shown read-only, and the branch returns before a scan
                // listener is attached.
                findViewById<TextView>(R.id.billIdText).text = order.sf_bill_id
                findViewById<ImageView>(R.id.billIdEditImg).visibility = View.INVISIBLE
                findViewById<View>(R.id.billIdClickView).isEnabled = false
                return@dispatchByStatus
            } else {
                findViewById<ImageView>(R.id.billIdEditImg).visibility = View.VISIBLE
                findViewById<View>(R.id.billIdClickView).isEnabled = true
            }

            findViewById<View>(R.id.billIdClickView).setOnClickListener {
                // With no bill id, tapping opens the scanner, and a valid scan fills the id
                // through validateBillId.
                openScanner()
            }
        }, onFetchedOrArrivedUser = {
            findViewById<RelativeLayout>(R.id.billIdLayout).visibility = View.GONE
        })


    }

    /**
     * Pickup only. The text shows the goods type name, leaving out a literal "null" or an empty
     * name, and the declared value divided by 100; with nothing declared it shows 不保价.
     */
    private fun bindInsured(order: Order) {

        order.onAcceptedOrArrived {
            findViewById<RelativeLayout>(R.id.insuredLayout).visibility = View.VISIBLE
            val insuredInfo = order.insured_info

            //保价
            findViewById<TextView>(R.id.insuredText).text = if (insuredInfo.declared_value > 0) {
                (if (insuredInfo.goods_type_name != "null" && !TextUtils.isEmpty(insuredInfo.goods_type_name)) {
                    insuredInfo.goods_type_name
                } else {
                    ""
                }) + " " + insuredInfo.declared_value / 100 + "元"
            } else "不保价"

            val canModifyInsured = insuredInfo.can_modify_insured

            // One branch both enables the click view and picks the icon's visibility; editing
            // needs can_modify_insured to be 1.
            findViewById<ImageView>(R.id.insuredEditImg).visibility = if (canModifyInsured == 1) {
                findViewById<View>(R.id.insuredClickView).isEnabled = true
                View.VISIBLE
            } else {
                findViewById<View>(R.id.insuredClickView).isEnabled = false
                View.INVISIBLE
            }


            findViewById<View>(R.id.insuredClickView).setOnClickListener {
                // Built once with this order. Its callback applies the pay model, then redraws the
                // text from order.insured_info.
                if (insuredPopup == null) {
                    insuredPopup = InsuredPopup(
                        this@OrderFlowActivity,
                        order
                    ) { model ->

                        applyPayModel(model)

                        if (order.insured_info.declared_value > 0) {
                            findViewById<TextView>(R.id.insuredText).text =
                                order.insured_info.goods_type_name + " " + order.insured_info.declared_value / 100 + "元"
                        } else {
                            findViewById<TextView>(R.id.insuredText).text = "不保价"
                        }

                    }

                }


                insuredPopup?.showAtLocation(window.decorView, 0, 0, 0)
            }
        }
        order.onFetchedOrArrivedUser {
            findViewById<RelativeLayout>(R.id.insuredLayout).visibility = View.GONE
        }


    }

    /**
     * Pickup shows the recipient's address with a call button and, when can_modify_user_address is
     * 1, an edit link; delivery hides the row. onActivityResult also re-runs this for request code
     * 2001.
     */
    private fun bindSendAddress(order: Order) {

        order.onAcceptedOrArrived {
            findViewById<RelativeLayout>(R.id.sendAddressLayout).visibility = View.VISIBLE

            findViewById<TextView>(R.id.sendAddressText).text = order.user_address
            findViewById<TextView>(R.id.sendUserInfoText).text =
                OrderDisplayHelper.shortenName(order.user_name) + " " + OrderDisplayHelper.maskPhone(order.user_phone)
            findViewById<ImageView>(R.id.callImg).setOnClickListener {
                CallHelper.call(this@OrderFlowActivity, order.order_id, order.user_phone, "javaClass")
            }


            val modify_user_address = order.can_modify_user_address
            val visibility = if (modify_user_address == null || modify_user_address != 1) {
                findViewById<View>(R.id.sendAddresClickView).isEnabled = false
            View.INVISIBLE

            } else {
                findViewById<View>(R.id.sendAddresClickView).isEnabled = true

                View.VISIBLE
            }

            findViewById<ImageView>(R.id.sendAddressEditImg).visibility = visibility

            // Attached in both cases; when editing is not allowed, the disabled view keeps it from
            // firing.
            findViewById<View>(R.id.sendAddresClickView).setOnClickListener {
                OrderChangeAddressActivity.start(this@OrderFlowActivity, order = order)
            }


        }
        order.onFetchedOrArrivedUser {
            findViewById<RelativeLayout>(R.id.sendAddressLayout).visibility = View.GONE
        }


    }

    /**
     * Fills the original fee and the two change texts from price_info. bindPayArea runs after this
     * in bindOrder and calls bindPriceInfo, which rewrites the same three views.
     */
    private fun bindPriceSummary(order: Order) {
        val priceInfo = order.price_info
        if (priceInfo != null) {
            findViewById<TextView>(R.id.originalFeeText).text =
                this.decimalFormat.format(priceInfo.old_delivery_price.toFloat() / 100) + "元"
            val tv = findViewById<TextView>(R.id.changePriceText)
            if (priceInfo.delivery_price_change > 0) {
                findViewById<TextView>(R.id.changePriceText).setTextColor(resources.getColor(R.color.color_F94C09))
                tv.text = "+" + decimalFormat.format(priceInfo.delivery_price_change) + "元"
            } else {
                findViewById<TextView>(R.id.changePriceText).setTextColor(resources.getColor(R.color.color_333333))
                tv.text = decimalFormat.format(priceInfo.delivery_price_change) + "元"
            }

            val tv2 = findViewById<TextView>(R.id.insuredPriceText)
            if (priceInfo.insured_price_change > 0) {
                findViewById<TextView>(R.id.insuredPriceText).setTextColor(resources.getColor(R.color.color_F94C09))
                tv2.text = "+" + decimalFormat.format(priceInfo.insured_price_change) + "元"
            } else {
                findViewById<TextView>(R.id.insuredPriceText).setTextColor(resources.getColor(R.color.color_333333))
                tv2.text = decimalFormat.format(priceInfo.insured_price_change) + "元"
            }
        }
    }

    /**
     * Renders the prices, wires the detail toggle and hands the submit layout its listener.
     */
    private fun bindPayArea(order: Order) {
        bindPriceInfo()
        // orderPriceDetailLayout.isSelected records whether the detail panel is open; the expand
        // and collapse methods set it.
        findViewById<View>(R.id.bottomClickView).setOnClickListener {
            if (findViewById<LinearLayout>(R.id.orderPriceDetailLayout).isSelected) {
                collapsePriceDetail()
            } else {
                expandPriceDetail()
            }
        }

        // Hidden by default, and shown below only for CollectPay pickups.
        findViewById<TextView>(R.id.orderTipText).visibility = View.GONE


        order.onAcceptedOrArrived {
            if (order.getPayMethod() == PayMethodEnum.CollectPay) {
                findViewById<TextView>(R.id.orderTipText).visibility = View.VISIBLE
                findViewById<TextView>(R.id.payNeedText).text = "无需收款"
                findViewById<TextView>(R.id.submitText).text = "确认"

            }
        }


        // The listener receives this activity and the order it was bound with.
        findViewById<LoadingStateLayout>(R.id.submitLayout).mOnStateClickListener =
            LoadingRetryListener(this, order)

    }

    /**
     * Runs once from onCreate and does nothing when start() stored no order; bindPayArea runs
     * last, so its price texts are the ones left showing.
     */
    private fun bindOrder() {

        currentOrder?.run {
            bindAddress(this)

            bindWeight(this)

            bindPhotos(this)
            bindBillId(this)
            bindInsured(this)
            bindSendAddress(this)
            bindPriceSummary(this)
            bindPayArea(this)
        }
    }

    /**
     * Runs three animations together for 300 ms. The arrow turns to 180°, the detail overlay fades
     * from 0.3 to 1 and becomes VISIBLE at the end, and the price panel slides up from below.
     */
    private fun expandPriceDetail() {
        val rotateAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.arrowImg), "rotation", 0F, 180F)
        val alphaAnimator2 = ObjectAnimator.ofFloat(findViewById<RelativeLayout>(R.id.priceDetailLayout), "alpha", 0.3f, 1f)
        with(alphaAnimator2) {

            addOnEndListener {
                findViewById<RelativeLayout>(R.id.priceDetailLayout).visibility = View.VISIBLE
            }
        }

        // Uses measured heights, so it works only after layout, and the panel ends just above the
        // bottom bar. For example, with a 1800 px parent, a 600 px panel and a 150 px bottom bar,
        // translationY goes from 1800 to 1050.
        val cl = findViewById<ConstraintLayout>(R.id.parentLayout)
        val endY = cl.measuredHeight - findViewById<LinearLayout>(R.id.priceInfoLayout).measuredHeight -
                findViewById<LinearLayout>(R.id.bottomLayout).measuredHeight
        val animatorY = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.priceInfoLayout),
            "translationY",
            cl.measuredHeight.toFloat(),
            endY.toFloat()
        )

        AnimatorSet().apply {
            playTogether(rotateAnimator, alphaAnimator2, animatorY)
            duration = 300L
            interpolator = LinearInterpolator()
            start()
        }

        findViewById<LinearLayout>(R.id.orderPriceDetailLayout).isSelected = true
    }

    /**
     * Reverses the expansion using end-only values, so each animator starts from the current
     * rotation, alpha and offset.
     */
    private fun collapsePriceDetail() {
        val rotateAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.arrowImg), "rotation", 0F)


        val alphaAnimator2 = ObjectAnimator.ofFloat(findViewById<RelativeLayout>(R.id.priceDetailLayout), "alpha", 0.3f)

        with(alphaAnimator2) {
            // The overlay disappears as the animation starts, not after it ends.
            addOnStartListener {
                findViewById<RelativeLayout>(R.id.priceDetailLayout).visibility = View.GONE
            }
        }

        val cl = findViewById<ConstraintLayout>(R.id.parentLayout)
        // Moves the panel back to a translationY equal to the parent's height.
        val endY = cl.measuredHeight
        val animatorY = ObjectAnimator.ofFloat(
            findViewById<LinearLayout>(R.id.priceInfoLayout),
            "translationY",
            endY.toFloat()
        )
        AnimatorSet().apply {
            playTogether(rotateAnimator, alphaAnimator2, animatorY)
            duration = 300L
            interpolator = LinearInterpolator()
            start()
        }

        findViewById<LinearLayout>(R.id.orderPriceDetailLayout).isSelected = false
    }

    private fun bindPriceDetailClicks() {
        // Tapping the dim overlay closes the panel.
        findViewById<RelativeLayout>(R.id.priceDetailLayout).setOnClickListener {
            collapsePriceDetail()
        }
        findViewById<LinearLayout>(R.id.priceInfoLayout).setOnClickListener { } //防止点击穿透
    }

    /**
     * 设置标题栏
     */
    private fun setupTitleBar() {
        // The title defaults to the pickup text and switches to 送货信息 for delivery statuses.
        StatusBarUtils.resetStatusBarMode(this)
        findViewById<TitleView>(R.id.mTitleView).setTitle("取货信息").setTitleColor(Color.WHITE)
        currentOrder?.run {
            this.onAcceptedOrArrived {
                findViewById<TitleView>(R.id.mTitleView).setTitle("取货信息")
            }
            this.onFetchedOrArrivedUser {
                findViewById<TitleView>(R.id.mTitleView).setTitle("送货信息")
            }
        }

        findViewById<TitleView>(R.id.mTitleView).mLeftView.setTextBg(R.drawable.navbar_icon_close_white3x)
        findViewById<TitleView>(R.id.mTitleView).setBackgroundColor(Color.parseColor("#00000000"))
        findViewById<TitleView>(R.id.mTitleView).setTitleSize(18.0f)
        // Closing reports code -1 with the current status before finishing.
        findViewById<TitleView>(R.id.mTitleView).setLeftClickListener {
            currentOrder?.run {
                resultCallback?.invoke(
                    OrderCallBackModel(
                        -1,
                        this.getOrderStatus()
                    )
                )
            }

            finish()
        }
        // Enlarges the close button to a 45dp square.
        findViewById<TitleView>(R.id.mTitleView).mLeftView.run {
            val layoutParam = layoutParams as RelativeLayout.LayoutParams
            layoutParam.width = DensityUtils.dpToPx(this@OrderFlowActivity, 45f)
            layoutParam.height = DensityUtils.dpToPx(this@OrderFlowActivity, 45f)
            layoutParams = layoutParam
        }

        // On KITKAT and later, the title sits below the status bar, and the address block's top
        // padding becomes the status bar height plus 45dp so its content starts under the title.
        // For example, a 72 px bar plus 135 px for 45dp gives 207 px. The other paddings are kept.
        findViewById<TitleView>(R.id.mTitleView).let { titleView ->
            val param: ConstraintLayout.LayoutParams =
                titleView.layoutParams as ConstraintLayout.LayoutParams
            val l = findViewById<LinearLayout>(R.id.addressInfoLayout).paddingLeft
            val r = findViewById<LinearLayout>(R.id.addressInfoLayout).paddingRight
            val b = findViewById<LinearLayout>(R.id.addressInfoLayout).paddingBottom
            val top: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                param.topMargin = StatusBarUtils.getStatusBarHeight(this)
                top = StatusBarUtils.getStatusBarHeight(this) + DensityUtils.dpToPx(this, 45f)
            } else {
                param.topMargin = 0
                top = 0
            }
            titleView.layoutParams = param
            findViewById<LinearLayout>(R.id.addressInfoLayout).setPadding(l, top, r, b)
        }
    }


    override fun createPresenterProxy(): LifecycleCallback? {

        return null
    }

    /**
     * Every close path goes through here, and super.finish runs 300 ms later through the title
     * view's handler, so the screen stays visible briefly after a result is reported.
     */
    override fun finish() {
        findViewById<TitleView>(R.id.mTitleView).postDelayed({ super.finish() }, 300L)
    }

    /**
     * The layout must be set before any bind step looks up its views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_flow_layout)
        setupTitleBar()
        bindPriceDetailClicks()
        bindOrder()
    }

    /**
     * Back first closes an open price panel and consumes the key. Otherwise it reports -1 and
     * leaves the rest to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (findViewById<RelativeLayout>(R.id.priceDetailLayout).visibility == View.VISIBLE) {
                collapsePriceDetail()
                return true
            }

            currentOrder?.run {
                resultCallback?.invoke(OrderCallBackModel(-1, this.getOrderStatus()))
            }


        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        super.onDestroy()

        // The order is cleared only when finishing, so an instance recreated after a configuration
        // change still finds it.
        if (isFinishing) currentOrder = null
        orderCompleteHelper?.clear()
    }

    /**
     * The options are built once, and each call opens ScanCodeActivity with them.
     */
    private fun openScanner() {
        if (scanOptions == null) {
            scanOptions = ScanOptions.Builder()
            // The scan window's width is the screen width minus 50dp, and its height is a fixed
            // fraction of that, rounded: a width of 1000 gives 508. lineTop is 105 plus the status
            // bar height in dp on KITKAT and later.
            val width =
                DisplayUtils.getScreenWidth(PushInitializer.context) - DensityUtils.dpToPx(PushInitializer.context, 50f)
            val height: Int = Math.round(0.50769234f * width)
            var lineTop = 105
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                lineTop += DensityUtils.pxToDp(
                    PushInitializer.context,
                    StatusBarUtils.getStatusBarHeight(PushInitializer.context)
                )
            }

            scanOptions?.run {
                setBeepResId(R.raw.beep)
                setTitle("扫描运单码")
                setHint("请对准运单条形码")
                setTextSize(14)

                setLineHeight(25)
                setShowFlashlight(false)
                setTipColor(PushInitializer.context.resources.getColor(R.color.color_BBBBBB))
                setAlbumEnabled(false)
                setMaskFlag(false)
                setLineTop(lineTop)
                setSize(width, height)
                setBeepResId(0)
                setScanType(2)
                setLineStyle(ScanOptions.LineStyle.RES_LINE, R.drawable.icon_plan_scan_line)
                setAutoZoom(true)
                setManualInputText("手动输入")
                setManualInputActivity(InputWaybillActivity::class.java)
                setScanResultHandler(object : QrScanResultHandler {
                    override fun onScanResult(
                        result: com.google.zxing.Result?,
                        source: com.google.zxing.client.result.ParsedResult?,
                        callback: ResultCallback<Any?>
                    ) {
                        // Only a text of exactly 12 characters goes to the server; other lengths
                        // and missing text answer the scanner at once with a dialog that has no
                        // buttons.
                        if (result != null && result.text != null) {
                            if (result.text.length == 12) {
                                // The scanner's callback is kept so validateBillId can answer it
                                // after the network call.
                                scanCallback = callback
                                validateBillId(result.text.trim())
                            } else {
                                val info = DialogInfo()
                                info.message = "条形码错误"
                                info.showButtons = false
                                callback.onResult(info)
                            }
                        } else {
                            val info = DialogInfo()
                            info.message = "未发现条形码"
                            info.showButtons = false
                            callback.onResult(info)
                        }
                    }

                })
                setButtonColor(PushInitializer.context.resources.getColor(R.color.color_E7091D))
            }

        }

        ScanCodeActivity.start(this@OrderFlowActivity, scanOptions)
    }

    /**
     * Checks the scanned id asynchronously. A null response goes to the generic error. On errno 0,
     * it answers the scanner with null, stores the id in the order, shows it and disables the text
     * view.
     */
    private fun validateBillId(billId: String) {
        val param = ValiDateBillIdTask.ValiDataBillIdParam(billId)
        ValiDateBillIdTask.execute(param) { model: MotherModel<CheckBillIdModel>? ->
            if (model == null) {
                showScanResultError("")
                return@execute
            }
            if (model.errno == 0) {
                scanCallback?.onResult(null)
                currentOrder?.sf_bill_id = billId
                //                    显示
                findViewById<TextView>(R.id.billIdText).setText(billId)
                findViewById<TextView>(R.id.billIdText).setEnabled(false)
                return@execute
            }
            // A missing errmsg becomes empty and falls into the generic error branch.
            showScanResultError(model.errmsg ?: "")
        }
    }

    /**
     * A non-empty message gets a titled dialog with two buttons: left sends CANCEL and right sends
     * RETRY to the scanner through scanCallback. An empty message gets the generic error dialog
     * without buttons.
     */
    private fun showScanResultError(text: String) {
        if (!TextUtils.isEmpty(text)) {
            val info = DialogInfo()
            info.title = "运单号不可用"
            info.message = text
            info.leftText = "不扫了"
            info.rightText = "重新扫描"
            info.color = R.color.color_E7091D
            info.showButtons = true
            info.callback = object : ResultCallback<DialogButton?> {
                override fun onResult(result: DialogButton?) {
                    if (result === DialogButton.LEFT) {
                        if (scanCallback == null) {
                            return
                        }
                        scanCallback?.onResult(ScanAction.CANCEL)
                    } else if (result === DialogButton.RIGHT) {
                        if (scanCallback == null) {
                            return
                        }
                        scanCallback?.onResult(ScanAction.RETRY)
                    }
                }
            }
            scanCallback?.onResult(info)
        } else {
            val info = DialogInfo()
            info.message = "条形码错误，请重试！"
            info.showButtons = false
            scanCallback?.onResult(info)
        }
    }

    /**
     * Switches the section from the add prompt to the grid, and disables the prompt tap until the
     * uploader reports 0 again.
     */
    private fun onPhotosPicked(data: Intent) {

        findViewById<GridLayout>(R.id.photoGridLayout).visibility = View.VISIBLE

        findViewById<TextView>(R.id.goodsPhotoText).visibility = View.GONE
        findViewById<ImageView>(R.id.goodsPhotoAddImg).visibility = View.GONE
        findViewById<View>(R.id.photoCliclView).isEnabled = false

        // Replaces the previous picks with the camera's "picuri" list.
        photoUris = LinkedList(data.getParcelableArrayListExtra<PicUrlData>("picuri"))
        // Fits five cells per row across the screen minus 50dp. At 1080 px and density 3 that is
        // (1080-150)/5 = 186 px cells with 5dp left and 10dp top margins. The add tile is 5dp
        // smaller (171 px), with 5dp side margins and a 15dp top margin.
        val w = (DisplayUtils.getScreenWidth(this) - DensityUtils.dpToPx(this, 50F)) / 5
        val param1 = ViewGroup.MarginLayoutParams(w, w)
        param1.leftMargin = DensityUtils.dpToPx(this, 5F)
        param1.topMargin = DensityUtils.dpToPx(this, 10F)
        param1.rightMargin = 0
        param1.bottomMargin = 0

        val emptyViewWidth = w - DensityUtils.dpToPx(this, 5F)
        val emptyViewParam = ViewGroup.MarginLayoutParams(emptyViewWidth, emptyViewWidth)

        emptyViewParam.leftMargin = DensityUtils.dpToPx(this, 5F)
        emptyViewParam.topMargin = DensityUtils.dpToPx(this, 15F)
        emptyViewParam.rightMargin = emptyViewParam.leftMargin
        emptyViewParam.bottomMargin = 0

        // The add tile is set first, then the pictures; if bindPhotos has not created the
        // uploader, nothing happens.
        photoSelector?.setAddView(createEmptyPhotoView(), emptyViewParam)?.setPics(photoUris, param1)
    }

    /**
     * Records the model, applies it to the current order through the applyPayModel extension, then
     * re-renders the prices. Without an order, it only records the model.
     */
    private fun applyPayModel(model: PayModel) {
        payModel = model
        val order = currentOrder ?: return
        order.applyPayModel(model)
        bindPriceInfo()
    }

    /**
     * OrderOperateHelper gets the first claim on every result, and only the ones it does not
     * handle reach the when.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (OrderOperateHelper.getInstanceLazy().handleActivityResult(
                requestCode,
                resultCode,
                data
            )
        ) {
            return
        }

        when (requestCode) {
            // Takes the bill id from the "extra" string, stores it in the order and shows it.
            188 -> if (data != null) {
                val billID = data.getStringExtra("extra")
                if (billID != null) {
                    currentOrder?.sf_bill_id = billID
                    findViewById<TextView>(R.id.billIdText).setText(billID)
                }
            }

            1234 -> if (data != null) {
                onPhotosPicked(data)
            }
            // Requires data, then re-applies the order's own payModel and rebinds the send
            // address.
            2001 -> {
                if (data == null) {
                    return
                }

                currentOrder?.let { order ->
                    if (order.payModel != null) {
                        applyPayModel(order.payModel!!)
                    }
                    bindSendAddress(order)
                }

            }
        }
    }

    companion object {
        /**
         * Held statically. start() sets it before launching, and every bind step reads it under
         * currentOrder?. onDestroy nulls it once the screen finishes, so an instance created
         * without a fresh start() call binds nothing.
         */
        private var currentOrder: Order? = null
        /**
         * Receives code 0 with the new state on success, and -1 with the current status when the
         * user closes or backs out.
         */
        internal var resultCallback: ((OrderCallBackModel) -> Unit)? = null
        /**
         * Overwrites the order and callback left by any earlier start(); the Intent carries no
         * extras.
         */
        fun start(context: Context, order: Order, callback: (OrderCallBackModel) -> Unit) {
            currentOrder = order
            resultCallback = callback


            Intent(context, OrderFlowActivity::class.java).run {
                context.startActivity(this)
            }
        }

    }
}
