/*
 * A slide-to-confirm card that moves a courier order through its stages. The caller picks the
 * stage with setStatus, passes in the order or the pending pickup count, and registers a refresh
 * callback. When the user finishes a slide, dispatchAction starts the loading indicator and then,
 * depending on the stage, sends a request through the presenter, runs a pickup or delivery helper,
 * or shows a toast. Results come back through the ResultContract overrides or the helper lambdas.
 * These either play the check mark or reset the slider, and most of them then report an
 * OrderCallBackModel to the refresh callback after a short delay.
 */
package com.solrodor.knight.order.widget

import com.solrodor.knight.net.Code
import android.content.Context
import android.content.DialogInterface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.detail.OrderActionHelper
import com.solrodor.knight.order.detail.PickupHandler
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.presenter.OrderActionPresenter
import com.solrodor.knight.order.view.OrderContracts
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.widget.SFCardView
import kotlinx.android.synthetic.main.order_status_btn_layout.view.*

class OrderStatusBtnView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    SFCardView(context, attrs, defStyleAttr),
    OrderContracts.ResultContract {

    // Stays null until setOrder is called. While it is null, the ConfirmPickup and ConfirmDelivery
    // stages start no work.
    private var order: Order? = null
    // Set through setRefreshData and called only from delayed posts. While it is null, no results
    // are reported.
    private var refreshCallback: ((OrderCallBackModel) -> Unit)? = null
    // Set by showToTakeGoods. Any non-null value is sent as "order_ids" in place of the order's
    // own id.
    private var orderIds: String? = null
    // Chooses which toast the ToTakeGoods stage shows, and showToTakeGoods hides the whole view
    // when it is zero.
    private var takeGoodsCount: Int = 0
    // Kept after each ConfirmPickup slide so that onDetachedFromWindow can call trackPage on it.
    // Each new slide replaces it.
    private var confirmPickupTask: PickupHandler? = null
    // Kept for the same reason as the pickup helper, and replaced on each ConfirmDelivery slide.
    private var confirmDeliveryTask: OrderActionHelper? = null
    // The stage that dispatchAction acts on. It changes only through setStatus.
    private var status: SlideStage = SlideStage.ArrivedPickupPoints
    // One builder is reused by every showToTakeGoods call, which empties it before building the
    // new text.
    private val builder: SpannableStringBuilder by lazy { SpannableStringBuilder() }
    // A single span instance that colors the count part of the to-take-goods text.
    private val colorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(
            resources.getColor(
                R.color.color_FFC011
            )
        )
    }

    // Gets this view as its result contract, so replies arrive through the override methods below.
    private val presenter: OrderContracts.MapContract = OrderActionPresenter(this)

    init {
        inflate(context, R.layout.order_status_btn_layout, this)
        // The hint text fades linearly between 10% and 80% of the slide. For example, right = 0.45
        // gives 1 - 0.35 / 0.7 = 0.5, and both ends join the clamped values 1 and 0.
        sfSlideLayout.setOnSlideProgress { right ->
            if (right < 0.1f) {
                slideRightDescText.alpha = 1f
            } else if (right > 0.8f) {
                slideRightDescText.alpha = 0f
            } else {
                slideRightDescText.alpha = 1 - (right - 0.1f) / 0.7f
            }
        }

        sfSlideLayout.setOnSlideComplete {
            dispatchAction()
        }

        // A tap only plays the hint animation. Only a completed slide triggers an action.
        sfSlideLayout.setOnChildClickListener {
            sfSlideLayout.playHintAnimation()
        }
    }

    private fun dispatchAction() {
        // Runs before every branch, so even the ToTakeGoods stage briefly shows the spinner until
        // its own reset.
        resetLoading()
        when (status) {
            SlideStage.ArrivedPickupPoints -> {
                val map = mutableMapOf<String, String>()
                // Falls back from the stored ids, to this order's id, to an empty value.
                map["order_ids"] = orderIds ?: order?.order_id ?: ""
                map["shop_id"] = order?.shop_id ?: ""
                // The first attempt is not forced. A CODE_OVER_DISTANCE reply offers a dialog that
                // resubmits with "1".
                map["is_force"] = "0"
                map["order_id"] = order?.order_id ?: ""
                presenter.onSubmit(map)
            }

            SlideStage.BeginAccept -> {
                val map = mutableMapOf<String, String>()
                map["is_force"] = "0"
                presenter.onResend(map)
            }

            SlideStage.ToTakeGoods -> {
                // After 400 ms the slider resets, and the toast depends on whether any orders are
                // waiting for pickup.
                postDelayed({
                    resetSlide()
                    ToastManager.getInstance().show(
                        if (takeGoodsCount > 0) "您有订单未取货！" else "您还没有订单呢！"
                    )
                }, 400)
            }

            SlideStage.ConfirmPickup -> {
                order?.run {
                    confirmPickupTask = PickupHandler(context, this)
                    // Code 0 plays the check mark and anything else resets. In both cases the
                    // helper's own model is passed to the refresh callback 800 ms later.
                    confirmPickupTask?.confirmPickup { call ->
                        if (call.code == 0) {
                            showCompletion()
                        } else {
                            resetSlide()
                        }
                        sfSlideLayout.postDelayed({ refreshCallback?.invoke(call) }, 800)
                    }
                }
            }

            SlideStage.BeganToDelivery -> {
                // Sends no parameters. The outcome arrives through the contract callbacks.
                presenter.onStart()
            }

            SlideStage.ConfirmDelivery -> {
                order?.run {
                    confirmDeliveryTask = OrderActionHelper(context, this)
                    confirmDeliveryTask?.start { call ->
                        if (call.code == 0) {
                            showCompletion()
                        } else {
                            resetSlide()
                        }
                        // The delivery path waits 1000 ms before reporting, compared with 800 ms
                        // for pickup.
                        sfSlideLayout.postDelayed({ refreshCallback?.invoke(call) }, 1000)
                    }
                }
            }
        }
    }

    private fun resetLoading() {
        // The icon is hidden so that the spinner shows while a request is in flight.
        slideIconImg.visibility = View.GONE
        mLoadingIndicatorView.startLoading()
    }

    // Timing from the moment this is called: the spinner stops at 0 ms, the check mark appears at
    // 200 ms, and resetSlide runs at 600 ms, which hides the mark and puts the slider back at
    // about 900 ms.
    private fun showCompletion() {
        mLoadingIndicatorView.stopLoading()
        rightMark.postDelayed({
            rightMark.visibility = View.VISIBLE
            rightMark.restartAnimation()
        }, 200)
        slideIconImg.postDelayed({ resetSlide() }, 600)
    }

    fun showToTakeGoods(takeGoodsCount: Int, orderIds: String = "") {
        // A count of 0 hides the whole card, yet the text is still rebuilt.
        visibility = if (takeGoodsCount == 0) View.GONE else View.VISIBLE
        this.takeGoodsCount = takeGoodsCount
        this.orderIds = orderIds
        val sb1 = resources.getString(R.string.order_status_totake_goods)
        val sb2 =
            resources.getString(R.string.order_status_totake_goods_count, takeGoodsCount.toString())
        builder.clearSpans()
        builder.clear()
        builder.append(sb1).append(" ").append(sb2)
        // The span runs from the end of the first string to the end of the text. If the first
        // string has 3 characters, coloring starts at index 3 and covers the space and the count
        // text.
        builder.setSpan(colorSpan, sb1.length, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        slideRightDescText.text = builder
    }

    fun setOrder(order: Order) {
        this.order = order
    }

    // Treated as success: the check mark plays, but nothing is reported to the callback.
    override fun onStart() {
        showCompletion()
    }

    override fun onSuccess(model: MotherModel<String>?) {
        // A null model leaves the view unchanged.
        model?.run {
            when (errno) {
                // The dialog's confirm button resubmits with is_force "1". This map holds
                // order_ids, shop_id and is_force, but no order_id entry.
                Code.CODE_OVER_DISTANCE -> {
                    DialogHelper.showDualButtonDialog(
                        context,
                        errmsg ?: "",
                        "确定",
                        R.color.color_e7091d,
                        "取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            StatUtils.recordEvent(context, "mainpg.getshopyes click")
                            dialog.dismiss()
                            val map = mutableMapOf<String, String>()
                            map["order_ids"] = orderIds ?: order?.order_id ?: ""
                            map["shop_id"] = order?.shop_id ?: ""
                            map["is_force"] = "1"
                            presenter.onSubmit(map)
                        },
                        DialogInterface.OnClickListener { dialog, _ ->
                            StatUtils.recordEvent(context, "mainpg.getshopno click")
                            // Declining resets the slider and reports -1 with ACCEPTED after 800
                            // ms.
                            resetSlide()
                            sfSlideLayout.postDelayed({
                                refreshCallback?.invoke(
                                    OrderCallBackModel(
                                        -1,
                                        OrderStatus.ACCEPTED
                                    )
                                )
                            }, 800)
                            dialog.dismiss()
                        }).show()
                }

                0 -> {
                    // On success, refreshes rider info before the completion animation, then
                    // reports 0 with ARRIVED.
                    RiderManager.getInstance().updateRiderInfo()
                    showCompletion()
                    sfSlideLayout.postDelayed({
                        refreshCallback?.invoke(
                            OrderCallBackModel(
                                0,
                                OrderStatus.ARRIVED
                            )
                        )
                    }, 800)
                }

                else -> {
                    // Other error codes reset the slider without showing errmsg.
                    resetSlide()
                }
            }
        }
    }


    override fun onComplete() {
        showCompletion()
        // Always reports -1 with FETCHED, 800 ms after the completion animation starts.
        sfSlideLayout.postDelayed({
            refreshCallback?.invoke(
                OrderCallBackModel(
                    -1,
                    OrderStatus.FETCHED
                )
            )
        }, 800)
    }

    override fun onSendCodeResult(model: MotherModel<String>?) {
        // A null model leaves the view unchanged.
        model?.run {
            when (errno) {
                0 -> {
                    showCompletion()
                    // Reports code 0 with FETCHED after the check mark.
                    sfSlideLayout.postDelayed({
                        refreshCallback?.invoke(
                            OrderCallBackModel(0, OrderStatus.FETCHED)
                        )
                    }, 800)
                }

                Code.CODE_OVER_DISTANCE -> {
                    DialogHelper.showDualButtonDialog(
                        context,
                        errmsg ?: "",
                        "确定",
                        R.color.color_e7091d,
                        "取消",
                        DialogInterface.OnClickListener { dialog, _ ->
                            StatUtils.recordEvent(context, "mainpg.getshopyes click")
                            dialog.dismiss()
                            // Confirming sends the forced request again, which routes its reply
                            // back through the presenter.
                            presenter.onResend(mutableMapOf("is_force" to "1"))
                        },
                        DialogInterface.OnClickListener { dialog, _ ->
                            StatUtils.recordEvent(context, "mainpg.getshopno click")
                            resetSlide()
                            sfSlideLayout.postDelayed({
                                refreshCallback?.invoke(
                                    OrderCallBackModel(-1, OrderStatus.ACCEPTED)
                                )
                            }, 800)
                            dialog.dismiss()
                        }).show()
                }

                else -> {
                    // Unlike onSuccess, unknown codes show the server message before resetting.
                    ToastManager.getInstance().show(errmsg)
                    resetSlide()
                }
            }
        }
    }


    override fun onCancel() {
        // Plays the check mark without reporting a refresh.
        showCompletion()
    }

    override fun onFailure(model: MotherModel<String>?) {
        model?.run {
            // errno 0 with non-null data counts as success. The card hides itself after 800 ms and
            // refreshes rider info, but the refresh callback is not invoked.
            if (errno == 0 && data != null) {
                showCompletion()
                sfSlideLayout.postDelayed({
                    visibility = View.GONE
                    RiderManager.getInstance().updateRiderInfo()
                }, 800)
            } else {
                ToastManager.getInstance().show(model.errmsg)
                resetSlide()
            }
        }
    }

    fun resetSlide() {
        // The spinner hides at once. The icon and slide position come back 300 ms later, after any
        // check mark has had time to show.
        mLoadingIndicatorView.visibility = View.GONE
        sfSlideLayout.postDelayed({
            rightMark.visibility = View.GONE
            slideIconImg.visibility = View.VISIBLE
            sfSlideLayout.resetContentPosition()
        }, 300)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only helpers created by a slide exist here. If no slide has happened, both calls are
        // skipped.
        confirmPickupTask?.trackPage()
        confirmDeliveryTask?.trackPage()
    }

    fun setRefreshData(refresh: ((OrderCallBackModel) -> Unit)) {
        this.refreshCallback = refresh
    }

    enum class SlideStage {
        ArrivedPickupPoints, //到达取货点
        ConfirmPickup, //确认取货
        BeginAccept, //开始接单
        ToTakeGoods, //待取货
        BeganToDelivery, //配送中
        ConfirmDelivery //确认送达
    }

    // Sets the background, icon and text for the stage. The ToTakeGoods stage clears the text, so
    // call showToTakeGoods after this call or the count text is lost.
    fun setStatus(status: SlideStage) {
        when (status) {
            SlideStage.ArrivedPickupPoints -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_arrived_points_bg)
                slideIconImg.setImageResource(R.drawable.icon_arrived_points)
                slideRightDescText.text =
                    if (RiderManager.getInstance().isZhudianRider)
                        resources.getString(R.string.order_status_arrived_shop)
                    else resources.getString(R.string.order_status_arrived_points)
            }

            SlideStage.BeginAccept -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_arrived_points_bg)
                slideIconImg.setImageResource(R.drawable.icon_arrived_points)
                slideRightDescText.text =
                    resources.getString(R.string.order_status_arrived_shop)
            }

            SlideStage.ToTakeGoods -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_totake_goods_bg)
                slideIconImg.setImageResource(R.drawable.icon_totake_goods)
                slideRightDescText.text = ""
            }

            SlideStage.ConfirmPickup -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_confirm_pickup_bg)
                slideIconImg.setImageResource(R.drawable.icon_confirm_pickup)
                slideRightDescText.text = resources.getString(R.string.order_status_confirm_pickup)
            }

            SlideStage.BeganToDelivery -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_began_delivery_bg)
                slideIconImg.setImageResource(R.drawable.icon_began_delivery)
                slideRightDescText.text =
                    resources.getString(R.string.order_status_began_to_delivery)
            }

            SlideStage.ConfirmDelivery -> {
                slideLeftContentLayout.setBackgroundResource(R.drawable.shape_order_confirm_delivery_bg)
                slideIconImg.setImageResource(R.drawable.icon_confirm_delivery)
                slideRightDescText.text =
                    resources.getString(R.string.order_status_confirm_delivery)
            }
        }
        // Compared before assigning, so the slider resets only on a real stage change. Calling
        // again with the same stage does not interrupt a running animation.
        if (this.status != status) {
            resetSlide()
        }
        this.status = status
    }
}
