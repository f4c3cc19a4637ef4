/*
 * Shows one order's details and lets the rider act on it: accept and progress it, transfer it,
 * cancel it, back it out, report an exception, or bind a scanned bill id. launch puts the order
 * and market type in companion fields, initData copies them, and onResume either renders the
 * cached order through loadOrder or fetches it with reloadOrder, whose success also ends in
 * loadOrder. loadOrder rebuilds the cards, menu entries, bottom buttons and transfer bar from that
 * one order and stores it in currentOrder. A one-second polling with id 200 runs between onResume
 * and onPause and drives refreshTransferCountdown. EventBus events, activity results and task
 * callbacks lead back into reloadOrder or finish, and the scan flow keeps the scanner's callback
 * in scanCallback between server validation and the dialogs it posts.
 */
package com.solrodor.knight.order.ui.activity

import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.net.Code
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v4.graphics.ColorUtils
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.zxing.client.result.ParsedResult
import com.google.zxing.Result
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.code.DialogButton
import com.solrodor.knight.code.DialogInfo
import com.solrodor.knight.code.QrScanResultHandler
import com.solrodor.knight.code.ResultCallback
import com.solrodor.knight.code.ScanAction
import com.solrodor.knight.code.ScanOptions
import com.solrodor.knight.code.ui.ScanCodeActivity
import com.solrodor.knight.common.StringPair
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.isPendingOrWaiting
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderTransferModel
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.detail.OrderOperateHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.PageType
import com.solrodor.knight.order.task.BackoutOrderParam
import com.solrodor.knight.order.task.BackoutOrderTask
import com.solrodor.knight.order.task.BindSFBillIdParam
import com.solrodor.knight.order.task.BindSFBillIdTask
import com.solrodor.knight.order.task.GetOrderDetailParam
import com.solrodor.knight.order.task.GetTransferNumberTask
import com.solrodor.knight.order.task.OrderDetailTask
import com.solrodor.knight.order.task.ValiDateBillIdTask
import com.solrodor.knight.order.widget.BackoutOrderDialog
import com.solrodor.knight.order.widget.OrderIncomeCardView
import com.solrodor.knight.order.widget.OrderInfoCardView
import com.solrodor.knight.order.widget.OrderInfoView
import com.solrodor.knight.order.widget.OrderLocationCardView
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.util.ThrottledPolling
import com.solrodor.knight.views.BottomSelectPopup
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.polling.PollingHelper
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import com.solrodor.util.TimeUtils
import kotlinx.android.synthetic.main.activity_order_detail_layout.*
import org.greenrobot.eventbus.Subscribe
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap

class NewOrderDetailActivity
  : BaseTitleActivity<LifecycleCallback>() {
  // These live in the companion, so they are shared by every instance and outlive the page. launch
  // overwrites both, and each page copies them when it starts and clears only currentOrder, so
  // marketType keeps the value from the last launch.
  companion object Launcher {
    private var marketType: Int? = null
    private var currentOrder: Order? = null

    /**
     * Returns without starting anything when orderId is null or empty. type and order are not put
     * in the Intent; the new page reads them from the companion fields, so they must be set before
     * startActivity runs.
     */
    fun launch(
      context: Context,
      orderId: String,
      orderIds: String = "",
      type: Int? = null,
      order: Order? = null
    ) {
      if (TextUtils.isEmpty(orderId)) return
      marketType = type
      currentOrder = order
      val intent = Intent(context, NewOrderDetailActivity::class.java)
      intent.putExtra("id", orderId)
      intent.putExtra("ids", orderIds)
      context.startActivity(intent)
    }

    /**
     * Same as launch, with the same arguments and defaults.
     */
    fun start(context: Context, orderId: String, orderIds: String = "", type: Int? = null, order: Order? = null) =
      launch(context, orderId, orderIds, type, order)
  }

  private lateinit var cancelBean: MenuBean
  private lateinit var backoutBean: MenuBean
  // Set only in updateMenuItems, and only when the order allows the rider to cancel; it is passed
  // to OrderCancelActivity and otherwise stays 0.
  private var orderStatus: Int = 0
  // The transfer end time that already triggered an expiry reload, so an expired transfer reloads
  // once rather than on every one-second tick.
  private var expiredReloadEndTime = 0L
  private var scanOptions: ScanOptions.Builder? = null
  // The scanner callback saved while a 12-character code is being checked; the validation and
  // error dialogs post to it and do nothing while it is null. It is cleared after a successful
  // bind and whenever the bind menu entry is hidden.
  private var scanCallback: ResultCallback<Any>? = null
  private var cancelDialog: BackoutOrderDialog? = null
  // Running sum of scroll deltas, which updateTitleAlpha uses as the scroll position.
  private var scrollOffset: Int = 0
  // The type reported by the last pay model from OrderInfoView; "1" and "2" pick the reaction
  // after returning from ShunShouFuActivity, and a null model leaves the earlier value.
  private var payResult: String? = null
  private val timeFormat: DateFormat by lazy { SimpleDateFormat("mm:ss") }
  // Per-page copies of the companion fields, so a later launch cannot change what this page shows.
  private var marketType: Int? = null
  private var currentOrder: Order? = null

  private lateinit var mOrderId: String
  // Comma-separated ids with leading and trailing commas removed; whether it holds more than one
  // id is passed to orderOperateBtnView.bindOrder.
  private lateinit var mOrderIds: String
  private var menuDialog: BottomSelectPopup<MenuBean>? = null
  private var menuAdapter: BaseListAdapter<MenuBean>? = null
  // The same list object is handed to menuAdapter, so updateMenuItems edits it in place and then
  // notifies the adapter.
  private val menuItems = ArrayList<MenuBean>()
  private lateinit var bindSFBillBean: MenuBean
  private lateinit var transferOrderBean: MenuBean
  private lateinit var exReasonBean: MenuBean

  override fun getLayoutId(): Int {
    return R.layout.activity_order_detail_layout
  }

  override fun createPresenter(): LifecycleCallback? {
    return null
  }

  override fun initData() {
    StatusBarUtils.resetStatusBarMode(this)
    mOrderId = intent.getStringExtra("id")
    // trim(',') strips commas only at the ends, e.g. ",12,34," becomes "12,34"; inner empty
    // entries stay.
    mOrderIds = intent.getStringExtra("ids").trim(',')
    marketType = Launcher.marketType
    currentOrder = Launcher.currentOrder
    // Clearing the shared order means a later launch that passes no order cannot render this one;
    // marketType is left in the companion.
    Launcher.currentOrder = null
    // Must run before any loadOrder, because updateMenuItems reads these lateinit beans.
    initMenuBeans()
    // The menu button stays hidden until updateMenuItems finds a status that allows the menu.
    mTitleView.getmRightView().visibility = View.GONE
    mTitleView.setLeftTextBg(R.drawable.icon_back_white)
    mTitleView.getmMidView().setTextColor(resources.getColor(R.color.white))
    mTitleView.setRightTextBg(R.drawable.icon_navbar_more_white)
    // The listener reports absolute positions, and only the difference is added, e.g. moving from
    // 40 to 160 adds 120 to scrollOffset.
    mScrollView
      .setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, oldScrollY ->
        scrollOffset += scrollY - oldScrollY
        updateTitleAlpha(scrollOffset)
      })
  }

  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ) {
    super.onActivityResult(requestCode, resultCode, data)
    // OrderOperateHelper gets the result first; the request codes below are handled only when it
    // returns false.
    if (!OrderOperateHelper
        .getInstance()
        .handleActivityResult(requestCode, resultCode, data)
    ) {
      when (requestCode) {
        // Any non-null result for 1001 closes the page; its extras are not read.
        1001 -> if (data != null) {
          finish()
        }
        ShunShouFuActivity.REQUEST_CODE -> if (data != null) {
          // "1" shows a dialog whose button also closes the page, "2" only shows a toast, and any
          // other value does nothing.
          if ("1" == payResult) {
            DialogHelper.showTitledSingleButtonDialog(
              this, "支付成功！",
              "额度恢复可能会有延迟，请耐心等待", "知道了",
              R.color.color_333333,
              DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                finish()
              }).show()
          } else if ("2" == payResult) {
            ToastManager.getInstance().showToast("顺手付绑定成功")
          }
        }
        // Reloads only when the "code" extra is 0; a missing extra reads as -1, so nothing
        // happens.
        1002 -> if (data != null && data.getIntExtra("code", -1) == 0) {
          reloadOrder(true)
          OrderListManager.getInstance().updateOrderList()
        }
        // Hands the returned "extra" string to bindSFBillId; a null extra does nothing.
        188 -> if (data != null) {
          val extra = data.getStringExtra("extra")
          if (extra != null) {
            bindSFBillId(extra)
          }
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // The list page is refreshed whenever this page goes away, so changes made here show up there.
    OrderListManager.getInstance().updateOrderList()
    // Dismissing the backout dialog keeps it from outliving the activity's window.
    if (cancelDialog != null) {
      cancelDialog!!.dismiss()
    }
    // Clearing the order stops the countdown ticks for this page.
    currentOrder = null
  }

  override fun onPause() {
    super.onPause()
    // Stops the id-200 countdown polling started in onResume while the page is not in front.
    PollingHelper.getInstance().cancelPolling(200)
  }

  @Subscribe
  fun onEvent(orderPair: StringPair?) {
    if (orderPair != null) {
      if (!TextUtils.isEmpty(orderPair.first)) {
        // Each field is a comma-separated id list. The first lists orders that have left this
        // rider, so the page closes after a short delay, and the second lists orders to refresh.
        if (orderPair.first.split(",").contains(mOrderId)) {
          mScrollView
            .postDelayed(Runnable { finish() }, 300L)
        }
      } else if (!TextUtils.isEmpty(orderPair.second)
        && orderPair.second.split(",").contains(mOrderId)
      ) {
        reloadOrder(true)
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Cancelling before starting leaves exactly one id-200 polling running, however often onResume
    // is called.
    PollingHelper.getInstance().cancelPolling(200)
    PollingHelper
      .getInstance()
      .startPollingWithDelay(
        200, "",
        object : ThrottledPolling(1000L) {
          override fun polling(
            pollingID: Int,
            action: String,
            timeMillis: Long
          ) {
            // Ticks arrive every second, but the countdown is refreshed only while a cached order
            // exists. onPause cancels the polling and onResume starts it again.
            if (200 == pollingID && currentOrder != null) {
              refreshTransferCountdown()
            }
          }
        },
        0L, 1000L
      )
    val order = currentOrder
    // The cached order is rendered without a request only while a marketType is set. Since
    // loadOrder stores every fetched order in currentOrder, later resumes with a marketType
    // re-render the last known order, while pages without one fetch again on every resume.
    if (marketType != null && order != null) {
      loadOrder(order)
    } else {
      reloadOrder(true)
    }
  }

  @Subscribe
  fun onSubscribeEvent(event: AppEvent?) {
    if (event != null
      && AppEvent.EventType.OrderGrab == event.type
    ) {
      val id = event.message
      if (id != null && id == mOrderId) {
        finish()
      }
    }
  }

  override fun isTitleTransparent(): Boolean {
    // The title starts transparent over the time card; updateTitleAlpha fades its background in as
    // the page scrolls.
    return true
  }

  // Stores the order first so the countdown and menu handlers see the newest data, then removes
  // every card and adds them again. Completed orders show income, location, info, then pay. Other
  // orders show info, pay, location, then income, and cancelled or reassigned orders leave out pay
  // and income.
  private fun loadOrder(order: Order) {
    currentOrder = order
    bindTimeCard(order)
    setTitleText(order)
    updateMenuItems(order)
    llOrderContent.removeAllViews()
    val contentParams =
      LinearLayout.LayoutParams(-1, -2)
    contentParams.topMargin =
      DensityUtils.dp2px(
        this,
        10.0f
      )
    // Each added view gets its own params object, which is why infoParams and the second
    // contentParams2 are built again with the same 10 dp margin.
    var contentParams2 =
      LinearLayout.LayoutParams(-1, -2)
    contentParams2.topMargin = contentParams.topMargin
    val container = llOrderContent
    if (getOrderStatus(order) === OrderStatus.COMPLETE) {
      container.addView(createOrderActionView(order))
      container.addView(
        createOrderContentView(order),
        contentParams
      )
      val infoParams =
        LinearLayout.LayoutParams(-1, -2)
      infoParams.topMargin = contentParams.topMargin
      container.addView(
        createOrderInfoView(order),
        infoParams
      )
      container.addView(
        createPayView(order),
        contentParams2
      )
    } else {
      // The first card is added without params, so it gets no top margin.
      container.addView(createOrderInfoView(order))
      if (getOrderStatus(order) !== OrderStatus.CANCEL
        && getOrderStatus(order) !== OrderStatus.REASSIGN
      ) {
        container.addView(
          createPayView(order),
          contentParams2
        )
      }
      container.addView(
        createOrderContentView(order),
        contentParams
      )
      if (getOrderStatus(order) !== OrderStatus.CANCEL
        && getOrderStatus(order) !== OrderStatus.REASSIGN
      ) {
        contentParams2 =
          LinearLayout.LayoutParams(-1, -2)
        contentParams2.topMargin =
          contentParams.topMargin
        container.addView(
          createOrderActionView(order),
          contentParams2
        )
      }
    }
    // updateBottomLayout must come first: when a transfer is pending, updateTransferLayout then
    // hides flBottom and overrides the bottom height with 74 dp.
    updateBottomLayout(order)
    updateTransferLayout(order)
  }

  private fun bindTimeCard(order: Order) {
    // 65 dp is used for both top and bottom padding; from API 19 on the top also includes the
    // status bar height, e.g. at 3x density 195 px plus a 72 px bar gives 267 px.
    val extraTop = DensityUtils.dp2px(this, 65.0f)
    if (Build.VERSION.SDK_INT < 19) {
      orderTimeCardView.setPadding(0, extraTop, 0, extraTop)
    } else {
      orderTimeCardView.setPadding(
        0,
        DensityUtils.dp2px(this, 65.0f) +
            DisplayUtils.getStatusBarHeight(this),
        0, extraTop
      )
    }
    orderTimeCardView.visibility = View.VISIBLE
    orderTimeCardView.bind(order)
  }

  private fun createOrderInfoView(order: Order):
      OrderInfoCardView {
    val view = OrderInfoCardView(this)
    view.bindOrder(order)
    return view
  }

  private fun createPayView(order: Order): OrderInfoView {
    val view = OrderInfoView(this)
    // The callback only records data.type into payResult; a null model or null data keeps the
    // previous value.
    view.bind(
      order,
      object : (MotherModel<PayUrlModel>?) -> Unit {
        override fun invoke(model: MotherModel<PayUrlModel>?) {
          if (model != null) {
            val data = model.data
            if (data != null) {
              payResult = data.type
            }
          }
        }
      })
    return view
  }

  private fun createOrderContentView(order: Order):
      OrderLocationCardView {
    val view = OrderLocationCardView(this)
    // The market type is passed as text, empty when none was given.
    view.bindOrder(order, marketType?.toString() ?: "")
    return view
  }

  private fun createOrderActionView(order: Order):
      OrderIncomeCardView {
    val view = OrderIncomeCardView(this)
    view.bindIncome(order)
    return view
  }

  private fun updateTransferLayout(order: Order) {
    // With transfer info, the bottom area becomes the 74 dp transfer bar and flBottom is hidden;
    // the countdown is drawn at once instead of waiting for the next tick.
    if (order.transferInfo != null) {
      setBottomLayoutHeight(
        DensityUtils.dp2px(
          this,
          74.0f
        )
      )
      transferLayout.visibility = View.VISIBLE
      flBottom.visibility = View.GONE
      refreshTransferCountdown()
      waiteText.text =
        "等待 " + order.transferInfo.toRName +
            " 接单"
      // This reads the phone number when the button is tapped; a missing number opens the dialer
      // empty.
      callLayout.setOnClickListener { v ->
        val number = Uri.parse(
          "tel:" + (order.transferInfo.toRPhone ?: "")
        )
        startActivity(
          Intent(
            "android.intent.action.DIAL",
            number
          )
        )
      }
      cancelLayout.setOnClickListener { v ->
        confirmCancelTransfer(order)
      }
    } else {
      transferLayout.visibility = View.GONE
    }
  }

  // Missing rider id, name or phone are sent as empty strings. On errno 0 a toast is shown and the
  // order reloads; any other errno closes the page, and a null model or a network failure does
  // nothing.
  private fun confirmCancelTransfer(order: Order) {
    if (order.transferInfo != null) {
      DialogHelper.showDualButtonDialog(
        this, "是要取消转单吗？", "取消转单", 0, "再想想",
        DialogInterface.OnClickListener { dialog, _ ->
          dialog.dismiss()
          val params = HashMap<String, String>()
          params["order_id"] = order.order_id
          params["to_rider_id"] =
            order.transferInfo.toRid ?: ""
          params["to_rider_name"] =
            order.transferInfo.toRName ?: ""
          params["to_rider_phone"] =
            order.transferInfo.toRPhone ?: ""
          OrderListManager.getInstance().cancelTransferOrder(
            this, params,
            object :
              KnightOnSubscriberListener<String>() {
              override fun onsuccess(model: MotherModel<String>?) {
                if (model != null) {
                  if (model.errno == 0) {
                    ToastManager.getInstance()
                      .showGravityToast("转单已取消", Gravity.CENTER)
                    reloadOrder(true)
                  } else {
                    finish()
                  }
                }
              }

              override fun onfailure(t: Throwable) {}
            })
        }, DialogInterface.OnClickListener { dialog, _ ->
          dialog.dismiss()
        }
      )
        .show()
    }
  }

  private fun updateBottomLayout(order: Order) {
    flBottom.visibility = View.VISIBLE
    // The button row is shown only for the five active statuses listed; every other status hides
    // it.
    when (getOrderStatus(order)) {
      OrderStatus.PENDING, OrderStatus.ACCEPTED,
      OrderStatus.ARRIVED, OrderStatus.ARRIVED_USER,
      OrderStatus.FETCHED ->
        rlBottomLayout.visibility = View.VISIBLE
      else -> rlBottomLayout.visibility = View.GONE
    }
    val bottomParams = flBottom.layoutParams
    val btnParams = orderOperateBtnView.layoutParams
    // Pending orders get a 44 dp button in a 64 dp area, all others a 60 dp button in an 80 dp
    // area; rlBottomLayout is then given the same height.
    if (getOrderStatus(order) === OrderStatus.PENDING) {
      btnParams.height =
        DensityUtils.dp2px(this, 44.0f)
      bottomParams.height =
        DensityUtils.dp2px(this, 64.0f)
    } else {
      btnParams.height =
        DensityUtils.dp2px(this, 60.0f)
      bottomParams.height =
        DensityUtils.dp2px(this, 80.0f)
    }
    setBottomLayoutHeight(bottomParams.height)
    orderOperateBtnView.layoutParams = btnParams
    orderOperateBtnView
      .bindOrder(
        order,
        mOrderIds.split(",").size > 1,
        PageType.Detail, marketType, true,
        object : (OrderCallBackModel) -> Unit {
          override fun invoke(call: OrderCallBackModel) {
            // Completing the order closes the page after 600 ms; any other state returned by the
            // buttons reloads the order.
            if (call.state === OrderStatus.COMPLETE) {
              orderOperateBtnView
                .postDelayed(
                  Runnable { finish() }, 600L
                )
            } else {
              reloadOrder(true)
            }
          }
        })
  }

  // The action strings are the keys the menu click handler compares against. Only the exception
  // entry is in the list at first; updateMenuItems adds the others.
  private fun initMenuBeans() {
    bindSFBillBean = MenuBean()
    bindSFBillBean.action = "bind_sfbill_id"
    bindSFBillBean.title = "绑定运单号"
    transferOrderBean = MenuBean()
    transferOrderBean.action = "transfer_order"
    transferOrderBean.title = "我要转单"
    exReasonBean = MenuBean()
    exReasonBean.action = "exreason"
    exReasonBean.title = "上报异常"
    cancelBean = MenuBean()
    cancelBean.action = "cancel_order"
    cancelBean.title = "取消订单"
    backoutBean = MenuBean()
    backoutBean.title = "撤回订单"
    backoutBean.action = "backout_order"
    menuItems.add(exReasonBean)
  }

  // The adapter is created once and reused; each call only hands it menuItems again.
  private fun setupMenuAdapter() {
    if (menuAdapter == null) {
      menuAdapter =
          object : BaseListAdapter<MenuBean>(
            this,
            R.layout.item_map_select_layout
          ) {
            override fun bindItem(
              viewHolder: CommonViewHolder,
              data: MenuBean,
              position: Int,
              type: Int
            ) {
              var recyclerParams: RecyclerView.LayoutParams? =
                viewHolder.itemView.layoutParams as RecyclerView.LayoutParams
              if (recyclerParams == null) {
                recyclerParams =
                  RecyclerView.LayoutParams(
                    -1, -2
                  )
              }
              // Every row is forced to 60 dp high.
              recyclerParams.height =
                DensityUtils.dp2px(this@NewOrderDetailActivity, 60.0f)
              (viewHolder
                .findView(R.id.item_map_name_text)
                as TextView).text =
                data.title
              viewHolder.itemView.layoutParams =
                recyclerParams
              // Dispatches on the bean's action string; whatever the action, the popup is
              // dismissed afterwards.
              viewHolder.itemView.setOnClickListener { v ->
                if ("cancel_order" == data.action) {
                  StatUtils.recordEvent(v.context, "detailpg.menu.cancelbtn click")
                  // orderStatus is set whenever this entry is shown, because both depend on
                  // rider_can_cancel being "1".
                  OrderCancelActivity.start(
                    this@NewOrderDetailActivity,
                    mOrderId,
                    orderStatus.toString()
                  )
                } else if ("exreason" == data.action) {
                  StatUtils.recordEvent(v.context, "detailpg.menu.baobeibtn click")
                  val order = currentOrder
                  if (order != null) {
                    // is_ele_exception "1" opens OrderElemeExceptionActivity and any other value
                    // opens OrderExceptionActivity; with no current order nothing opens.
                    if (order.is_ele_exception != null
                      && "1" == order
                        .is_ele_exception
                    ) {
                      OrderElemeExceptionActivity
                        .start(
                          this@NewOrderDetailActivity,
                          order
                        )
                    } else {
                      OrderExceptionActivity
                        .start(
                          this@NewOrderDetailActivity,
                          order
                        )
                    }
                  }
                } else if ("transfer_order" == data.action) {
                  queryTransferNumber()
                } else if ("bind_sfbill_id" == data.action) {
                  StatUtils.recordEvent(this@NewOrderDetailActivity, "detailpg.menu.yundanbtn click")
                  startScan()
                } else if ("backout_order" == data.action) {
                  showCancelReasonDialog()
                }
                if (menuDialog != null) {
                  menuDialog!!.dismiss()
                }
              }
            }
          }
    }
    menuAdapter!!.setData(menuItems)
  }

  // Each bean is removed before it may be added again, so repeated calls never duplicate entries.
  // The resulting order is bind bill id, transfer, backout, exception, cancel, each optional
  // except the exception entry.
  private fun updateMenuItems(order: Order) {
    menuItems.remove(transferOrderBean)
    if (!TextUtils.isEmpty(order.isCanTransfer)
      && "1" == order.isCanTransfer
    ) {
      menuItems.add(0, transferOrderBean)
    }
    menuItems.remove(backoutBean)
    when (getOrderStatus(order)) {
      OrderStatus.ACCEPTED, OrderStatus.ARRIVED -> menuItems.add(backoutBean)
      else -> {
      }
    }
    menuItems.remove(exReasonBean)
    menuItems.add(exReasonBean)
    menuItems.remove(cancelBean)
    if (!TextUtils.isEmpty(order.rider_can_cancel)
      && "1" == order.rider_can_cancel
    ) {
      orderStatus = order.order_status
      menuItems.add(cancelBean)
    }
    menuItems.remove(bindSFBillBean)
    val billStatus = order.order_status
    val showBill = order.show_sf_bill_id
    // The bind entry shows only with an empty sf_bill_id, show_sf_bill_id equal to 1 and a status
    // above 0 and below COMPLETE's code. Otherwise scanCallback is dropped so a pending scan can
    // no longer post dialogs.
    if (TextUtils.isEmpty(order.sf_bill_id)
      && showBill != null && showBill == 1
      && billStatus > 0
      && billStatus < OrderStatus.COMPLETE.code
    ) {
      menuItems.add(0, bindSFBillBean)
    } else {
      scanCallback = null
    }
    if (menuAdapter != null) {
      menuAdapter!!.notifyDataSetChanged()
    }
    // The menu button is shown for every status except REASSIGN, PENDING, COMPLETE and CANCEL, and
    // its listener is replaced on every call.
    if (mTitleView != null) {
      val status = getOrderStatus(order)
      if (status !== OrderStatus.REASSIGN
        && status !== OrderStatus.PENDING
        && status !== OrderStatus.COMPLETE
        && status !== OrderStatus.CANCEL
      ) {
        mTitleView.getmRightView().visibility = View.VISIBLE
        mTitleView.setRightClickListener(
          View.OnClickListener { v ->
            StatUtils.recordEvent(v.context, "detailpg.menubtn click")
            // The popup and its adapter are created on the first tap and kept for later taps.
            if (menuDialog == null) {
              menuDialog =
                BottomSelectPopup(this@NewOrderDetailActivity)
              setupMenuAdapter()
            }
            if (menuDialog != null) {
              menuDialog!!.setAdapter(menuAdapter!!)
            }
            if (menuDialog != null) {
              menuDialog!!.showAtLocation(
                window.decorView, Gravity.NO_GRAVITY, 0,
                0
              )
            }
          })
        // Returning here skips the line below that would hide the button again.
        return
      }
      mTitleView.getmRightView().visibility = View.GONE
    }
  }

  private fun updateTitleAlpha(
    scrollY: Int
  ) {
    // The title turns fully opaque once the scroll reaches the time card's height minus 100 dp.
    val threshold = orderTimeCardView.height - DensityUtils.dp2px(this, 100.0f)
    val color = resources.getColor(R.color.white)
    // alpha = 1 - max(0, threshold - scrollY) / threshold, e.g. threshold 600 and scrollY 150 give
    // 1 - 450/600 = 0.25; any scroll at or past the threshold gives 1.
    val alpha = 1.0f - Math.max(0, threshold - scrollY)
      .toFloat() / threshold
    mTitleBar
      .setBackgroundColor(ColorUtils.setAlphaComponent(color, (255 * alpha).toInt()))
    // At 0.35 and above the title switches to dark text, dark icons and a dark status bar; below
    // it uses the white versions.
    if (alpha >= 0.35f) {
      mTitleView
        .getmMidView()
        .setTextColor(resources.getColor(R.color.color_333333))
      // Ramps the dark views in from about zero, e.g. alpha 0.5 gives 0.15 + 2 * 0.1 = 0.35.
      val fadeIn = alpha - 0.35f + (100 * alpha - 30) / 10 * 0.1f
      mTitleView
        .getmMidView()
        .alpha = fadeIn
      mTitleView
        .getmLeftView()
        .setTextBg(R.drawable.icon_back)
      mTitleView.getmLeftView().alpha = fadeIn
      mTitleView
        .getmRightView()
        .setTextBg(R.drawable.icon_navbar_more)
      mTitleView.getmRightView().alpha = fadeIn
      if (alpha >= 0.9f) {
        mTitleView.getmLeftView().alpha = 1.0f
      }
      StatusBarUtils.setStatusBarDarkMode(this)
      return
    }
    StatusBarUtils.resetStatusBarMode(this)
    mTitleView
      .getmLeftView()
      .setTextBg(R.drawable.icon_back_white)
    // Fades the white views out, e.g. alpha 0.25 gives 1 - 0.715 = 0.285, reaching about zero near
    // the 0.35 switch.
    val fadeOut = 1.0f - 2.86f * alpha
    mTitleView.getmLeftView().alpha = fadeOut
    mTitleView
      .getmRightView()
      .setTextBg(R.drawable.icon_navbar_more_white)
    mTitleView.getmRightView().alpha = fadeOut
    mTitleView
      .getmMidView()
      .setTextColor(resources.getColor(R.color.white))
    mTitleView.getmMidView().alpha = fadeOut
  }

  // Shows the remaining time of a pending transfer and reloads once it has expired
  private fun refreshTransferCountdown() {
    val order = currentOrder
    if (order != null && order.transferInfo != null) {
      // A missing or zero end time leaves the label unchanged.
      val endTime = currentOrder?.transferInfo?.endTime ?: 0L
      if (endTime > 0L) {
        val now = OrderTimeHelper.getCurrentServerTime()
        var text = "00:00"
        if (endTime > now) {
          // The difference is multiplied by 1000 before formatting as mm:ss, e.g. a difference of
          // 95 shows "01:35".
          text = TimeUtils.millis2String((endTime - now) * 1000, timeFormat)
        } else if (now - endTime >= 1L && expiredReloadEndTime != endTime) {
          expiredReloadEndTime = endTime
          reloadOrder(true)
        }
        timeText.text = text
      }
    }
  }

  // Asks the server how many transfers are left. An existing transfer gives a warning toast, a
  // positive unuse_number opens the reason page, and zero gives a used-up toast. A null model, a
  // non-zero errno, no current order or no transfer_config do nothing.
  private fun queryTransferNumber() {
    GetTransferNumberTask.execute(object :
        (MotherModel<OrderTransferModel>?) -> Unit {
      override fun invoke(model: MotherModel<OrderTransferModel>?) {
        if (model != null && model.errno == 0) {
          val order = currentOrder
          if (order != null) {
            val transferModel = model.data
            if (transferModel.transfer_config != null) {
              if (order.transferInfo != null) {
                ToastManager.getInstance()
                  .showGravityToast("请勿重复转单", Gravity.CENTER)
              } else if (transferModel.transfer_config!!
                  .unuse_number > 0
              ) {
                val status = order.order_status
                // The order id and status are handed over through static setters, so they must be
                // set before start.
                OrderTransferReasonActivity
                  .setOrderId(order.order_id)
                OrderTransferReasonActivity
                  .setOrderStatus(status.toString())
                OrderTransferReasonActivity
                  .start(
                    this@NewOrderDetailActivity, transferModel
                  )
              } else {
                ToastManager.getInstance()
                  .showGravityToast("今日转单次数已用完", Gravity.CENTER)
              }
            }
          }
        }
      }
    })
  }

  // hideLoading and hideError run on every response. errno 0 renders the order and
  // CODE_ORDER_ROBBED closes the page; any other errno keeps the current view, and a null model
  // shows the error view.
  private fun reloadOrder(showLoading: Boolean) {
    val param =
      GetOrderDetailParam(mOrderId)
    if (showLoading) {
      showLoadingDialog()
    }
    OrderDetailTask.execute(
      param,
      object : (MotherModel<Order>?) -> Unit {
        override fun invoke(model: MotherModel<Order>?) {
          hideLoading()
          hideError()
          if (model != null) {
            if (model.errno == 0) {
              loadOrder(model.data)
            } else if (model.errno == Code.CODE_ORDER_ROBBED) {
              finish()
            }
          } else {
            showEmptyFailed()
          }
        }
      }
    )
  }

  // The dialog is built once and reused. Choosing an option only records a stat for reasons "1",
  // "2" or "3", and confirming backs out the current order with the chosen reason.
  private fun showCancelReasonDialog() {
    if (cancelDialog == null) {
      cancelDialog = BackoutOrderDialog.create(
        this,
        object : BackoutOrderDialog.BackoutOrderListener {
          override fun onOptionSelected(
            view: View,
            reason: String
          ) {
            when (reason) {
              "1" -> StatUtils.recordEvent(view.context, "detailpg.chehui.shlow click")
              "2" -> StatUtils.recordEvent(view.context, "detailpg.chehui.full click")
              "3" -> StatUtils.recordEvent(view.context, "detailpg.chehui.else click")
            }
          }

          override fun onConfirmClick(
            view: View,
            reason: String
          ) {
            val order = currentOrder
            if (order != null) {
              backoutOrder(order, reason)
            }
          }

          override fun onCancelClick(view: View) {
            StatUtils.recordEvent(view.context, "detailpg.chehui.cancel click")
          }
        })
    }
    if (cancelDialog != null) {
      cancelDialog!!.show()
    }
  }

  private fun backoutOrder(
    order: Order,
    cancelReason: String
  ) {
    // The status is sent as text, taken from the order passed in rather than fetched again.
    val params =
      BackoutOrderParam(
        order.order_id,
        order.order_status.toString(),
        cancelReason
      )
    BackoutOrderTask.execute(
      params,
      object : (MotherModel<String>?) -> Unit {
        override fun invoke(model: MotherModel<String>?) {
          // Success is acted on only while the backout dialog still exists; the page then closes
          // 100 ms after the toast. Failures do nothing.
          if (model != null && model.errno == 0 && cancelDialog != null) {
            cancelDialog!!.dismiss()
            ToastManager.getInstance().showIconToast(
              R.drawable.icon_toast_success, R.string.order_detail_cancle_detail
            )
            mScrollView
              .postDelayed(Runnable { finish() }, 100L)
          }
        }
      }
    )
  }

  private fun startScan() {
    // The options are built on the first scan and reused afterwards, so later scans keep the first
    // scan's sizes.
    if (scanOptions == null) {
      scanOptions = ScanOptions.Builder()
      // The scan box is the screen width minus 50 dp, with height scaled from it, e.g. 1080 px
      // minus 150 px gives 930 px wide and round(472.15) = 472 px high.
      val screenWidth =
        DisplayUtils.getScreenWidth(this) -
            DensityUtils.dp2px(this, 50.0f)
      val screenHeight =
        Math.round(0.50769234f * screenWidth)
      // From API 19 on, the status bar height, converted from px by px2dp, is added to the base
      // margin of 105.
      var margin = 105
      if (Build.VERSION.SDK_INT >= 19) {
        margin +=
          DensityUtils.px2dp(
            this,
            StatusBarUtils.getStatusBarHeight(this)
          )
      }
      if (scanOptions != null) {
        scanOptions!!.setBeepRes(R.raw.beep)
        scanOptions!!.setTitle("扫描运单码")
        scanOptions!!.setHint("请对准运单条形码")
        scanOptions!!.setTitleSize(14)
        scanOptions!!.setHintSize(25)
        scanOptions!!.setFlashlightVisible(false)
        scanOptions!!.setTitleColor(
          resources.getColor(
            R.color.color_BBBBBB
          )
        )
        scanOptions!!.setAlbumVisible(false)
        scanOptions!!.setBackVisible(false)
        scanOptions!!.setTopMargin(margin)
        scanOptions!!.setScanRect(screenWidth, screenHeight)
        scanOptions!!.setBeepRes(0)
        scanOptions!!.setScanLineMode(2)
        scanOptions!!.setLineType(
          ScanOptions.LineStyle.RES_LINE,
          R.drawable.icon_plan_scan_line
        )
        scanOptions!!.setInputVisible(true)
        scanOptions!!.setInputText("手动输入")
        val inputIntent =
          Intent(this, InputWaybillActivity::class.java)
        inputIntent.putExtra("btn_text", "确认绑定")
        scanOptions!!.setInputIntent(inputIntent)
        scanOptions!!.setResultHandler(
          object :
            QrScanResultHandler {
            override fun onScanResult(
              result: Result?,
              parsedResult: ParsedResult?,
              callback: ResultCallback<Any>
            ) {
              val dialog: DialogInfo
              // Only 12-character text goes on to server validation, and the callback is saved for
              // the dialogs that follow. Text of any other length, or no result, gets an error
              // dialog at once.
              if (result != null
                && result.text != null
              ) {
                if (result.text.length == 12) {
                  scanCallback = callback
                  showBillIdValidation(
                    result.text.trim()
                  )
                  return
                }
                dialog = DialogInfo()
                dialog.content = "条形码错误"
              } else {
                dialog = DialogInfo()
                dialog.content = "未发现条形码"
              }
              callback.onResult(dialog)
            }
          })
        scanOptions!!.setButtonColor(
          resources.getColor(
            R.color.color_E7091D
          )
        )
      }
    }
    // Opens the scanner every time, with the options built above.
    ScanCodeActivity.start(this, scanOptions)
  }

  // A null response shows the generic error, errno 0 shows the bill id for confirmation, and any
  // other errno shows the server's errmsg.
  fun showBillIdValidation(billId: String) {
    ValiDateBillIdTask.execute(
      ValiDateBillIdTask.ValiDataBillIdParam(billId),
      object :
        (MotherModel<CheckBillIdModel>?) -> Unit {
        override fun invoke(
          model: MotherModel<CheckBillIdModel>?
        ) {
          if (model == null) {
            showBillIdError(null)
          } else if (model.errno == 0) {
            showBillIdSegments(model)
          } else {
            showBillIdError(model.errmsg)
          }
        }
      }
    )
  }

  private fun onBillIdBound(
    model: MotherModel<CheckBillIdModel>
  ) {
    // Clearing the callback stops any more scan dialogs; the order then reloads without the
    // loading dialog.
    scanCallback = null
    ToastManager.getInstance().showIconToast(
      R.drawable.icon_toast_success,
      R.string.sf_bill_id_bind_success
    )
    reloadOrder(false)
  }

  // Shows the scanned bill id in groups of three digits for confirmation
  private fun showBillIdSegments(
    model: MotherModel<CheckBillIdModel>?
  ) {
    // The dialog shows the sf_bill_id returned by the server, not the scanned text, and nothing
    // happens when it is null or no scan is waiting.
    var billId = ""
    if (scanCallback != null && model != null && model.data != null) {
      val billIdValue = model.data.sf_bill_id ?: return
      val length = billIdValue.length
      // Groups of three, rounded up, e.g. 12 characters give "123  456  789  012  " and 13
      // characters add a fifth group holding one character. Each group is followed by two spaces.
      val segments = if (length % 3 == 0) {
        length / 3
      } else {
        length / 3 + 1
      }
      for (i in 0 until segments) {
        billId = if (i * 3 + 3 <= length) {
          billId + billIdValue.substring(
            i * 3,
            i * 3 + 3
          ) + "  "
        } else {
          billId + billIdValue.substring(
            i * 3,
            billIdValue.length
          ) + "  "
        }
      }
      val dialog = DialogInfo()
      dialog.content = billId
      dialog.leftText = "重新扫描"
      dialog.rightText = "确认绑定"
      dialog.buttonColor = R.color.color_E7091D
      dialog.hasButtons = true
      dialog.buttonCallback =
          object : ResultCallback<DialogButton> {
            // The left button asks the scanner to retry and the right button completes the scan.
            override fun onResult(button: DialogButton) {
              if (button === DialogButton.LEFT) {
                if (scanCallback != null) {
                  scanCallback!!.onResult(
                    ScanAction.RETRY
                  )
                }
              } else if (button === DialogButton.RIGHT
                && scanCallback != null
              ) {
                scanCallback!!.onResult(
                  ScanAction.COMPLETE
                )
              }
            }
          }
      if (scanCallback != null) {
        scanCallback!!.onResult(dialog)
      }
    }
  }

  // Does nothing without a waiting scan. The content is the server message or a default retry
  // text; the left button cancels the scan and the right one retries it.
  private fun showBillIdError(message: String?) {
    if (scanCallback != null) {
      val dialog = DialogInfo()
      dialog.title = getString(
        R.string.sf_bill_id_not_available
      )
      dialog.content = if (message != null) {
        message
      } else {
        getString(R.string.replace_new_bill_id_retry)
      }
      dialog.leftText = "不扫了"
      dialog.rightText = "重新扫描"
      dialog.buttonColor = R.color.color_E7091D
      dialog.hasButtons = true
      dialog.buttonCallback =
          object : ResultCallback<DialogButton> {
            override fun onResult(button: DialogButton) {
              if (button === DialogButton.LEFT) {
                if (scanCallback != null) {
                  scanCallback!!.onResult(
                    ScanAction.CANCEL
                  )
                }
              } else if (button === DialogButton.RIGHT
                && scanCallback != null
              ) {
                scanCallback!!.onResult(
                  ScanAction.RETRY
                )
              }
            }
          }
      scanCallback!!.onResult(dialog)
    }
  }

  // errno 0 goes to onBillIdBound; a null model or any other errno shows a toast.
  private fun bindSFBillId(billId: String) {
    val param =
      BindSFBillIdParam(billId, mOrderId)
    BindSFBillIdTask.execute(
      param,
      object :
        (MotherModel<CheckBillIdModel>?) -> Unit {
        override fun invoke(model: MotherModel<CheckBillIdModel>?) {
          if (model != null && model.errno == 0) {
            onBillIdBound(model)
          } else {
            showBindFailed(model?.errmsg)
          }
        }
      }
    )
  }

  private fun showBindFailed(message: String?) {
    // Uses the server message when there is one, otherwise the default failure text.
    ToastManager.getInstance().showToast(
      message ?: getString(
        R.string.sf_bill_id_bind_failed
      )
    )
  }

  private fun showEmptyFailed() {
    // Tapping the error view retries the request with the loading dialog.
    showError(
      R.drawable.icon_empty_failed, "",
      View.OnClickListener { reloadOrder(true) })
  }

  private fun setTitleText(order: Order) {
    val text: String = when {
      // "待抢单" is used only for a PENDING order with the Grab market type; other pending or waiting
      // orders get "待接单". Accepted or arrived orders, fetched or arrived-at-user orders and all
      // others get the next three titles.
      order.isPendingOrWaiting() -> {
        if (order.getOrderStatus() === OrderStatus.PENDING) {
          if (marketType != null && MarketType.Grab.value == marketType) {
            "待抢单"
          } else {
            "待接单"
          }
        } else {
          "待接单"
        }
      }
      order.isAcceptedOrArrived() -> "待取货"
      order.isFetchedOrArrivedUser() -> "待送达"
      else -> "订单详情"
    }
    mTitleView.setTitle(text)
  }

  private fun setBottomLayoutHeight(height: Int) {
    val params = rlBottomLayout.layoutParams
    params.height = height
    // Setting the params again makes the view lay itself out with the new height.
    rlBottomLayout.layoutParams =
      params
  }
}
