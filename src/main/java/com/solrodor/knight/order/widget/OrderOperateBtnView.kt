/*
 * Shows the action area of one order card: a tap button to accept or grab a pending order, a slide
 * control moved to the next delivery stage, a text tip, or nothing. bindOrder first resets every
 * child's visibility. It then picks exactly one layout from the order status, and each branch
 * returns. For pending orders, a confirmation dialog passes the grab request to GrabOrderHelper
 * and shows a loading dialog while it runs. An optional contact button opens a bottom popup whose
 * list, adapter and popup are built once and reused, with menuOrder holding the latest order for
 * their click handlers.
 */
package com.solrodor.knight.order.widget

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.detail.GrabOrderHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.PageType
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.views.BottomSelectPopup
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.order_operate_btn_view.view.*

class OrderOperateBtnView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    // Replaced on every bind and forwarded to the slide control, so it refreshes using the most
    // recent caller's callback.
    private var refreshCallback: ((callbackModel: OrderCallBackModel) -> Unit)? = null
    private var menuDialog: BottomSelectPopup<MenuBean>? = null
    private var menuAdapter: BaseListAdapter<MenuBean>? = null
    // Written by buildContactMenu before the popup can show, so the reused row handlers always
    // read the order of the latest contact tap.
    private lateinit var menuOrder: Order
    // Filled with two entries on the first contact tap only; the isEmpty check stops later taps
    // from adding duplicates.
    private val menuList by lazy {
        ArrayList<MenuBean>()
    }
    // One helper per view, used by the confirm dialog to submit accept or grab requests.
    private val statusHelper = GrabOrderHelper()

    // Inflates into this view itself, so the synthetic ids such as rlBtnLayout resolve to its
    // children.
    init {
        View.inflate(context, R.layout.order_operate_btn_view, this)
    }

    // Visibilities are reset first because this view may be rebound to another order. A previous
    // bind could have hidden the slider or the whole view.
    fun bindOrder(order: Order, isHomePage: Boolean, from: PageType, marketType: Int? = null, showContact: Boolean = false, refresh: ((callbackModel: OrderCallBackModel) -> Unit)) {
        rlBtnLayout.visibility = View.VISIBLE
        orderStatusBtnView.visibility = View.VISIBLE
        orderTipText.visibility = View.GONE
        btnCardView.visibility = View.GONE

        refreshCallback = refresh
        refreshCallback?.let {
            orderStatusBtnView.setRefreshData(it)
        }
        orderStatusBtnView.setOrder(order)

        // Undoes a GONE left by an earlier bind that fell into the else branch.
        visibility = View.VISIBLE
        //有联系按钮时
        if (showContact) {
            tvContact.visibility = View.VISIBLE
            // The listener captures this bind's order, so a rebound view dials for the new order.
            tvContact.setOnClickListener {
                buildContactMenu(order)
            }
        } else {
            tvContact.visibility = View.GONE
        }

        when (order.getOrderStatus()) {
            OrderStatus.PENDING -> {
                btnCardView.visibility = View.VISIBLE
                rlBtnLayout.visibility = View.GONE

                // The defaults are the accept wording. Booking send or fetch orders get a booking
                // prompt. A Grab market type switches both label and prompt to grab wording. For
                // example, Grab with BookingFetchOrder gives the grab label and the booking grab
                // prompt.
                var btnText = "接单"
                var tipMsg = "确定要接此单吗？"
                if (order.delivery_type == DeliveryType.BookingSendOrder.value || order.delivery_type == DeliveryType.BookingFetchOrder.value) {
                    tipMsg = "此单是预约单，确定要接此单吗？"
                }
                // A null marketType keeps the accept wording.
                if (marketType != null && marketType == MarketType.Grab.value) {
                    btnText = "抢单"
                    tipMsg = "确定要抢此单吗？"
                    if (order.delivery_type == DeliveryType.BookingSendOrder.value || order.delivery_type == DeliveryType.BookingFetchOrder.value) {
                        tipMsg = "此单是预约单，确定要抢此单吗？"
                    }
                }
                btnText.let {
                    this.btnText.text = it
                }
                // Captures this bind's tipMsg and marketType for the dialog.
                btnCardView.setOnClickListener {
                    showConfirmDialog(order, tipMsg, marketType)
                }
                return
            }
            OrderStatus.ACCEPTED -> {
                orderStatusBtnView.setStatus(OrderStatusBtnView.SlideStage.ArrivedPickupPoints)
                return
            }
            OrderStatus.ARRIVED -> {
                // Only when both flags point to the home page is a tip shown instead of the
                // ConfirmPickup slider.
                if (isHomePage && from == PageType.Home) {
                    orderStatusBtnView.visibility = View.GONE
                    orderTipText.visibility = View.VISIBLE
                    orderTipText.text = context.getString(R.string.order_status_arrived_points_tip)
                } else {
                    orderStatusBtnView.setStatus(OrderStatusBtnView.SlideStage.ConfirmPickup)
                }
                return
            }
            OrderStatus.FETCHED, OrderStatus.ARRIVED_USER -> {
                // Riders on the shop UI see a tip instead of the ConfirmDelivery slider.
                if (RiderManager.getInstance().isShopUI()) {
                    orderStatusBtnView.visibility = View.GONE
                    orderTipText.visibility = View.VISIBLE
                    orderTipText.text = context.getString(R.string.order_status_fetched_shop_tip)
                } else {
                    orderStatusBtnView.setStatus(OrderStatusBtnView.SlideStage.ConfirmDelivery)
                }
                return
            }
            else -> {
                // Any status not listed hides the whole view.
                visibility = View.GONE
                return
            }
        }
    }

    /**
     * 接单/抢单确认对话框
     */
    private fun showConfirmDialog(order: Order, tipMsg: String, marketType: Int?) {
        DialogHelper.showDualButtonDialog(context, tipMsg, "确认", 0, "取消", DialogInterface.OnClickListener { dialogInterface, i ->
            val orderId = order.order_id
            // Missing reward info becomes "0", and amounts are passed as strings.
            val rewardAmount = (order.reward_info?.settlement_reward ?: 0).toString()
            val boostAmount = (order.reward_info?.burst_reward ?: 0).toString()
            // A null marketType falls back to 1. The first lambda shows the loading dialog and the
            // second dismisses it. Both do nothing when the context is not a BaseActivity.
            statusHelper.grabOrder(context, orderId, rewardAmount, marketType
                    ?: 1, boostAmount, {
                (context as? BaseActivity<*>)?.showLoadingDialog()
            }, {
                (context as? BaseActivity<*>)?.dismissLoadingDialog()
            })
            // The confirm dialog is closed once grabOrder returns.
            dialogInterface.dismiss()

        }, DialogInterface.OnClickListener { dialogInterface, _ ->
            dialogInterface.dismiss()
        }).show()
    }

    private fun buildContactMenu(order: Order) {
        menuOrder = order
        if (menuList.isEmpty()) {
            MenuBean().apply {
                title = "联系寄方"
                action = "contactSend"
            }.let {
                menuList.add(it)
            }

            MenuBean().apply {
                title = "联系收方"
                action = "contactFetch"
            }.let {
                menuList.add(it)
            }
        }

        if (menuDialog == null) {
            // Created on the first tap and reused for every later one.
            menuDialog = BottomSelectPopup(context)
        }

        // The adapter is created once; its click handlers use the order passed on the latest call.
        if (menuAdapter == null) {
            menuAdapter = object : BaseListAdapter<MenuBean>(context, R.layout.item_map_select_layout) {
                override fun bindItem(viewHolder: CommonViewHolder, data: MenuBean, position: Int, viewType: Int) {
                    val layoutParams = viewHolder.itemView.layoutParams as RecyclerView.LayoutParams ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Forces each row to 60dp, converted to pixels for this view's context.
                    layoutParams.height = DensityUtils.dp2px(this@OrderOperateBtnView.context, 60f)
                    viewHolder.findView<TextView>(R.id.item_map_name_text).let {
                        it.text = data.title
                    }
                    viewHolder.itemView.layoutParams = layoutParams
                    viewHolder.itemView.setOnClickListener {
                        when (data.action) {
                            "contactSend" -> {//联系寄件人
                                // ACTION_DIAL only opens the dialer with the sender-side
                                // shop_phone filled in; it does not place the call.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${menuOrder.shop_phone}"))
                                this@OrderOperateBtnView.context.startActivity(intent)
                            }
                            "contactFetch" -> {//联系收件人
                                // Calling the receiver goes through CallHelper with the order id
                                // and user phone. This needs the view's context to be a
                                // BaseActivity.
                                CallHelper.callFetchUser(this@OrderOperateBtnView.context as BaseActivity<*>, menuOrder.order_id, menuOrder.user_phone, "")
                            }
                        }
                    }
                }
            }
        }

        // The same list is set again on every tap before the adapter is attached to the popup.
        menuAdapter?.setData(menuList)
        menuDialog?.setAdapter(menuAdapter!!)

        menuDialog?.let {
            // Shown over the activity's decor view at offset 0,0, which requires the view's
            // context to be an Activity.
            it.showAtLocation((context as Activity).window.decorView, Gravity.NO_GRAVITY, 0, 0)
        }
    }
}
