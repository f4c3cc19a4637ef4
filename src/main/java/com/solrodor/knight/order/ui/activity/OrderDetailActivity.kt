/*
 * Shows one order's details and drives the actions a rider can take on it. It works on top of
 * OrderPresenter, which answers back through the OrderActionView callbacks below. The order ids
 * arrive as intent extras, and each loaded order is stored in currentOrder and handed to
 * showOrder, which picks a detail renderer and refreshes the title, the overflow menu, the operate
 * button bar and the transfer panel. A poll with id 200 keeps the title and transfer timer live,
 * while EventBus events, activity results and scanner callbacks can reload the order or close the
 * screen. Waybill binding goes through the scanner: a scanned code is validated by the presenter,
 * and the scanner callback parked in scanCallback receives the resulting dialog.
 */
package com.solrodor.knight.order.ui.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.zxing.client.result.ParsedResult
import com.google.zxing.Result
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.dialog.SingleChoiceDialog
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.code.DialogButton
import com.solrodor.knight.code.DialogInfo
import com.solrodor.knight.code.QrScanResultHandler
import com.solrodor.knight.code.ResultCallback
import com.solrodor.knight.code.ScanAction
import com.solrodor.knight.code.ScanOptions
import com.solrodor.knight.code.ui.ScanCodeActivity
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderTransferModel
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.view.OrderActionView
import com.solrodor.knight.order.widget.OrderOperateBtnView
import com.solrodor.polling.PollingHelper
import com.solrodor.knight.util.ThrottledPolling
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.common.StringPair
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.display.PageType
import com.solrodor.knight.order.presenter.OrderPresenter
import com.solrodor.knight.order.detail.OrderOperateHelper as ActivityResultHandler
import com.solrodor.knight.order.detail.OrderDetailBinder
import com.solrodor.knight.order.detail.OrderDetailView
import com.solrodor.knight.order.widget.BackoutOrderDialog
import com.solrodor.knight.views.BottomSelectPopup
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.push.core.util.PushLogger
import com.solrodor.dns.RequestManager
import com.solrodor.util.DateUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.HashMap

import org.greenrobot.eventbus.Subscribe

/**
 * Implements OrderActionView so the presenter can push loading states and request results back
 * into this screen.
 */
class OrderDetailActivity : BaseTitleActivity<OrderPresenter>(), OrderActionView {

    /**
     * Reads the single order id and the comma-separated id list from the intent, and clears the
     * order cached in the companion object so a previous screen's order is not shown. It builds
     * the five menu entries once; only the exception-report entry is listed before an order has
     * loaded, and the rest are added by updateMenuItems. The action strings set here are the keys
     * the click handler in updateMenu compares against.
     */
    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        super.onBeforeCreate(savedInstanceState)
        PushLogger.debug("OrderDetailActivity  init -->")
        mOrderId = getIntent().getStringExtra("id")
        currentOrder = null
        // Leading and trailing commas are stripped so split(",") in showOrder counts only real
        // ids, e.g. ",a,b," becomes "a,b" and gives two entries.
        mOrderIds = getIntent().getStringExtra("ids").trim(',')
        bindSFBillBean = MenuBean().apply {
            action = "bind_sfbill_id"
            title = "绑定运单号"
        }
        transferOrderBean = MenuBean().apply {
            action = "transfer_order"
            title = "我要转单"
        }
        exReasonBean = MenuBean().apply {
            action = "exreason"
            title = "上报异常"
        }
        cancelBean = MenuBean().apply {
            action = "cancel_order"
            title = "取消订单"
        }
        backoutBean = MenuBean().apply {
            title = "撤回订单"
            action = "backout_order"
        }
        mMenuItems.add(exReasonBean)
    }

    override fun getLayoutId(): Int {
        return R.layout.order_detail_fragment_layout
    }

    override fun createPresenter(): OrderPresenter {
        return OrderPresenter(this, this)
    }

    /**
     * While no order has been loaded yet, the page shows the empty-state error view with a retry
     * action that asks the presenter for the detail again; once an order is present, loading keeps
     * the current content.
     */
    override fun onLoadingStart() {
        if (currentOrder == null) {
            showError(R.drawable.icon_empty_failed, "") {
                presenter?.fetchOrderDetail(null, true)
            }
        }
    }

    /**
     * Caches the order in the shared companion field before rendering, so onResume and the poll
     * can re-render it later without a new request.
     */
    override fun onOrderLoaded(model: MotherModel<Order>) {
        val order = model.data
        currentOrder = order
        showOrder(order)
    }

    /**
     * Builds the menu adapter once, on the first overflow click, and then hands it the current
     * mMenuItems. Each row is set to 60 dp high and dispatches on MenuBean.action; whichever
     * action ran, the popup is dismissed afterwards.
     */
    private fun updateMenu() {
        if (mMenuAdapter == null) {
            mMenuAdapter = object : BaseListAdapter<MenuBean>(this, R.layout.item_map_select_layout) {
                override fun bindItem(viewHolder: CommonViewHolder, data: MenuBean, viewType: Int, position: Int) {
                    val layoutParams = (viewHolder.itemView.layoutParams as RecyclerView.LayoutParams)
                            ?: RecyclerView.LayoutParams(-1, -2)
                    layoutParams.height = DensityUtils.dp2px(this@OrderDetailActivity, 60f)
                    (viewHolder.findView<View>(R.id.item_map_name_text) as TextView).text = data.title
                    viewHolder.itemView.layoutParams = layoutParams
                    viewHolder.itemView.setOnClickListener { v ->
                        if ("cancel_order" == data.action) {
                            StatUtils.recordEvent(v.context, "detailpg.menu.cancelbtn click")
                            // mCancelOrderStatus is the status captured in updateMenuItems when
                            // the cancel entry was added, so it matches the order that offered the
                            // option.
                            OrderCancelActivity.start(this@OrderDetailActivity, mOrderId, mCancelOrderStatus.toString())
                        } else if ("exreason" == data.action) {
                            StatUtils.recordEvent(v.context, "detailpg.menu.baobeibtn click")
                            val order = currentOrder
                            // Orders with is_ele_exception equal to "1" go to
                            // OrderElemeExceptionActivity; any other value, including null, goes
                            // to OrderExceptionActivity. Nothing happens while no order is loaded.
                            order?.let { order ->
                                if (order.is_ele_exception != null && "1" == order.is_ele_exception) {
                                    OrderElemeExceptionActivity.start(this@OrderDetailActivity, order)
                                } else {
                                    OrderExceptionActivity.start(this@OrderDetailActivity, order)
                                }
                            }
                        } else if ("transfer_order" == data.action) {
                            // Only asks the presenter; the outcome arrives in onTransferResult.
                            presenter?.requestTransferNumber()
                        } else if ("bind_sfbill_id" == data.action) {
                            StatUtils.recordEvent(this@OrderDetailActivity, "detailpg.menu.yundanbtn click")
                            // Scanner options are built on the first bind click and reused for
                            // later scans on the same screen.
                            if (mScanOptions == null) {
                                mScanOptions = ScanOptions.Builder()
                                // The scan window width is the screen width minus 50 dp, and the
                                // height is that width times a fixed ratio, rounded; e.g. a 1080
                                // px screen at 3x density gives a width of 1080 - 150 = 930 px and
                                // a height of 472 px.
                                val width = DisplayUtils.getScreenWidth(this@OrderDetailActivity) - DensityUtils.dp2px(this@OrderDetailActivity, 50f)
                                val scanHeight = Math.round(0.50769234f * width)
                                // The hint's top margin starts at 105 and, from KitKat on, adds
                                // the status bar height converted from px to dp.
                                var hintTopMargin = 105
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    hintTopMargin += DensityUtils.px2dp(this@OrderDetailActivity, StatusBarUtils.getStatusBarHeight(this@OrderDetailActivity))
                                }
                                mScanOptions?.apply {
                                    setBeepRes(R.raw.beep)
                                    setTitle("扫描运单码")
                                    setHint("请对准运单条形码")
                                    setHintSize(14)
                                    setTitleSize(25)
                                    setShowFlash(false)
                                    setFlashTextColor(resources.getColor(R.color.color_BBBBBB))
                                    setShowAlbum(false)
                                    setShowInput(false)
                                    setTopMargin(hintTopMargin)
                                    setScanSize(width, scanHeight)
                                    setBeepRes(0)
                                    setScanMode(2)
                                    setScanLine(ScanOptions.LineType.RES_LINE, R.drawable.icon_plan_scan_line)
                                    setShowTitle(true)
                                    setInputText("手动输入")
                                    // The scanner uses this intent to open the manual-input
                                    // screen, whose button label is passed as the btn_text extra.
                                    val intent = Intent(this@OrderDetailActivity, InputWaybillActivity::class.java)
                                    intent.putExtra("btn_text", "确认绑定")
                                    setInputIntent(intent)
                                    // Runs for each scan. Only texts of exactly 12 characters are
                                    // sent for validation, and the scanner's callback is parked in
                                    // scanCallback so that onCheckBillIdLoaded or showToast can
                                    // answer it once the presenter replies. Any other text, or no
                                    // text, is answered at once with an error dialog and no
                                    // request is made.
                                    setResultHandler(object : QrScanResultHandler {
                                        override fun onScanResult(rawResult: Result?, parsedResult: ParsedResult?, callback: ResultCallback<Any>) {
                                            if (rawResult != null && rawResult.text != null) {
                                                // waybill numbers are 12 characters long
                                                if (rawResult.text.length == 12) {
                                                    scanCallback = callback
                                                    // The length test above runs on the untrimmed text;
                                                    // only the value sent to the presenter is trimmed.
                                                    presenter?.validateBillId(rawResult.text.trim().toString())
                                                } else {
                                                    callback.onResult(with(DialogInfo()) {
                                                        message = "条形码错误"
                                                        this
                                                    })
                                                }
                                            } else {
                                                callback.onResult(with(DialogInfo()) {
                                                    message = "未发现条形码"
                                                    this
                                                })
                                            }
                                        }
                                    })
                                    setButtonColor(resources.getColor(R.color.color_E7091D))
                                }
                            }
                            // Starts the scanner with the same builder each time, so the handler
                            // above keeps answering scans.
                            ScanCodeActivity.start(this@OrderDetailActivity, mScanOptions)
                        } else if ("backout_order" == data.action) {
                            showCancelDialog()
                        }
                        // Runs after every branch, so the popup closes whichever entry was tapped.
                        if (menuDialog != null) {
                            menuDialog!!.dismiss()
                        }
                    }
                }

            }
        }
        mMenuAdapter!!.setData(mMenuItems)
    }

    /**
     * Shows the pickup-result dialog at most once per setting of mNeedNotify, and only when an
     * order is loaded. The flag is cleared first so a later onResume does not reopen the dialog.
     * Each showing resets the chosen reply and index.
     */
    private fun showNotifyDialog() {
        if (mNeedNotify) {
            mNeedNotify = false
            if (currentOrder != null) {
                mReply = ""
                mSelectIndex = -1
                if (mNotifyAdapter == null) {
                    // Row look depends on mSelectIndex: with -1 every row has dark text and no
                    // check mark; after a pick, only the picked row keeps the dark text and shows
                    // the check mark, while the others turn grey.
                    mNotifyAdapter = object : BaseListAdapter<String>(this, R.layout.item_dialog_single_choice_layout) {
                        override fun bindItem(viewHolder: CommonViewHolder, data: String, viewType: Int, position: Int) {
                            val layoutParams = viewHolder.itemView.layoutParams as RecyclerView.LayoutParams
                            layoutParams.height = DensityUtils.dp2px(this@OrderDetailActivity, 40f)
                            viewHolder.itemView.layoutParams = layoutParams
                            val textView = viewHolder.findView<View>(R.id.item_dialog_single_choice_name_text) as TextView
                            val imageView = viewHolder.findView<View>(R.id.item_dialog_single_mark_img) as ImageView
                            textView.text = data
                            // Tapping a row records its position and text, logs a statistics event
                            // for the first or second choice, enables OK and redraws all rows so
                            // the marks follow the selection.
                            viewHolder.itemView.setOnClickListener { v ->
                                mSelectIndex = position
                                mReply = data
                                if (mSelectIndex == 0) {
                                    StatUtils.recordEvent(v.context, "detailpg.notifyuser.success click")
                                } else if (mSelectIndex == 1) {
                                    StatUtils.recordEvent(v.context, "detailpg.notifyuser.fail click")
                                }
                                mNotifyDialogBuilder?.setOkEnabled(true)
                                notifyDataSetChanged()
                            }
                            if (mSelectIndex == -1) {
                                textView.setTextColor(resources.getColor(R.color.color_333333))
                                imageView.visibility = View.GONE
                            } else {
                                if (mSelectIndex == position) {
                                    textView.setTextColor(resources.getColor(R.color.color_333333))
                                    imageView.visibility = View.VISIBLE
                                } else {
                                    textView.setTextColor(resources.getColor(R.color.color_999999))
                                    imageView.visibility = View.GONE
                                }
                            }
                        }
                    }
                }
                mNotifyItems.clear()
                mNotifyItems.add("电话联系成功，用户马上来取货")
                mNotifyItems.add("无人接或暂时不能取货，短信通知")
                mNotifyAdapter!!.setData(mNotifyItems)
                if (mNotifyDialogBuilder == null) {
                    // The builder is kept across showings. Its OK handler reads mReply and
                    // currentOrder at click time, so it sends the values of the latest pick.
                    mNotifyDialogBuilder = SingleChoiceDialog.Builder(this).apply {
                        setTitle("通知取货结果").setShowCancel(false).setAdapter(mNotifyAdapter)
                                .setOkButton("确定") { dialog, which ->
                                    presenter?.let {
                                        with(hashMapOf<String, String>()) {
                                            put("order_status", "${currentOrder?.order_status}")
                                            // type is "1" only when the reply equals the first
                                            // option's text exactly, and "2" for the other option.
                                            put("type", if ("电话联系成功，用户马上来取货" == mReply) "1" else "2")
                                            // Relies on an order being loaded, which
                                            // showNotifyDialog checked before showing the dialog.
                                            put("user_phone", currentOrder!!.user_phone)
                                            it.noticeUserPickup(this)
                                        }
                                    }
                                }
                    }
                }
                // OK starts disabled on each showing and is enabled only by a row tap, so the
                // empty reset reply is never sent.
                mNotifyDialogBuilder?.setOkEnabled(false)
                if (mNotifyDialog == null) {
                    mNotifyDialog = mNotifyDialogBuilder!!.create()
                }
                mNotifyDialog!!.show()
            }
        }
    }

    /**
     * Creates the backout dialog once and reuses it. Confirming sends the current order status and
     * the chosen reason to cancelBackout; the result comes back in onCancelOrderResult, which
     * dismisses this same dialog.
     */
    private fun showCancelDialog() {
        if (cancelDialog == null) {
            cancelDialog = BackoutOrderDialog.create(this, object : BackoutOrderDialog.BackoutOrderListener {
                override fun onConfirmClick(view: View, reason: String) {
                    presenter?.let {
                        with(hashMapOf<String, String>()) {
                            put("order_status", "${currentOrder?.order_status}")
                            put("reason", reason)
                            it.cancelBackout(this)
                        }
                    }
                }

                override fun onCancelClick(view: View) {
                    StatUtils.recordEvent(view.context, "detailpg.chehui.cancel click")
                }

                // Option codes "1" to "3" each log a separate statistics event; other codes log
                // nothing.
                override fun onOptionSelected(view: View, reason: String): Unit {
                    when (reason) {
                        "1" -> {
                            StatUtils.recordEvent(view.context, "detailpg.chehui.shlow click")
                        }
                        "2" -> {
                            StatUtils.recordEvent(view.context, "detailpg.chehui.full click")
                        }
                        "3" -> {
                            StatUtils.recordEvent(view.context, "detailpg.chehui.else click")
                        }
                    }
                }
            })
        }
        cancelDialog?.show()
    }

    /**
     * Acts only while a scan is waiting for an answer. The message, or a default retry text when
     * null, is shown inside the scanner as a dialog whose left button cancels scanning and whose
     * right button rescans. With no pending scanCallback, nothing is shown at all.
     */
    override fun showToast(s: String?) {
        scanCallback?.let {
            it.onResult(with(DialogInfo()) {
                title = getString(R.string.sf_bill_id_not_available)
                message = s ?: getString(R.string.replace_new_bill_id_retry)
                leftText = "不扫了"
                rightText = "重新扫描"
                buttonColor = R.color.color_E7091D
                cancelable = true
                callback = object : ResultCallback<DialogButton> {
                    override fun onResult(result: DialogButton) {
                        if (result == DialogButton.LEFT) {
                            scanCallback?.onResult(ScanAction.CANCEL)
                        } else if (result == DialogButton.RIGHT) {
                            scanCallback?.onResult(ScanAction.RETRY)
                        }
                    }
                }
                this
            })
        }
    }

    /**
     * Shows a success toast and closes the page, but only when the backout dialog exists, meaning
     * the request came from showCancelDialog.
     */
    override fun onCancelOrderResult(model: MotherModel<String>) {
        if (cancelDialog != null) {
            cancelDialog!!.dismiss()
            ToastManager.getInstance().show(R.drawable.icon_toast_success, R.string.order_detail_cancle_detail)
            // Finishing is posted through the scroll view so it runs 100 ms later, after the toast
            // has been shown.
            mScrollView.postDelayed({ finish() }, 100)
        }
    }

    /**
     * Acts only on a response with errno 0, data and a transfer_config. An order that already has
     * transferInfo is refused with a toast. Otherwise the transfer screen opens only while
     * unuse_number is above zero.
     */
    override fun onTransferResult(model: MotherModel<OrderTransferModel>?) {
        if (model != null && model.data != null && model.errno == 0) {
            val transferModel = model.data
            if (transferModel.transfer_config != null) {
                if (currentOrder != null && currentOrder?.transferInfo != null) {
                    ToastManager.getInstance().show("请勿重复转单", Gravity.CENTER)
                    return
                }
                val transferInfo = transferModel.transfer_config!!
                if (transferInfo.unuse_number > 0) {
                    currentOrder?.let {
                        val orderStatus = it.order_status
                        OrderTransferReasonActivity.setOrderId(it.order_id)
                        OrderTransferReasonActivity.setOrderStatus(orderStatus.toString())
                    }
                    // The order id and status are handed to OrderTransferReasonActivity through
                    // its static setters just before it starts; with no loaded order they are not
                    // set.
                    OrderTransferReasonActivity.start(this, transferModel)
                } else {
                    ToastManager.getInstance().show("今日转单次数已用完", Gravity.CENTER)
                }
            }
        }
    }

    /**
     * One builder reused by updateTitleBar; its text and spans are cleared on each call before the
     * title is rebuilt.
     */
    private val builder: SpannableStringBuilder by lazy { SpannableStringBuilder() }

    override fun showError(msg: String?) {
        ToastManager.getInstance().show(msg ?: getString(R.string.sf_bill_id_bind_failed))
    }

    /**
     * Whenever a request finishes, the pickup-result dialog is closed if it exists.
     */
    override fun onLoadingFinish() {
        if (mNotifyDialog != null) {
            mNotifyDialog!!.dismiss()
        }
    }

    /**
     * Keeps the pay type so onActivityResult can choose what to show when ShunShouFuActivity
     * returns; that page opens only when payUrl is non-empty.
     */
    override fun onPayUrlLoaded(model: MotherModel<PayUrlModel>?) {
        model?.let {
            val payUrlModel = it.data ?: return
            payType = payUrlModel.type
            if (!TextUtils.isEmpty(payUrlModel.payUrl)) {
                ShunShouFuActivity.start(this@OrderDetailActivity, payUrlModel.payUrl)
            }
        }
    }

    /**
     * Answers a pending scan after validation. Returns without effect when no scan is waiting or
     * the response has no data. In the dialog, left rescans and right completes the scan.
     */
    override fun onCheckBillIdLoaded(model: MotherModel<CheckBillIdModel>?) {
        scanCallback ?: return
        with(model?.data ?: return) {
            sf_bill_id?.let {
                val length = it.length
                // show the waybill number in groups of three characters
                val group = if (length % 3 == 0) length / 3 else length / 3 + 1
                var message = ""
                for (i in 0 until group) {
                    // Every group, including the last, is followed by two spaces, so
                    // "ABCDEFGHIJKL" becomes "ABC  DEF  GHI  JKL  ". A short final group is cut at
                    // the string end, so substring does not run past it.
                    message += if ((i * 3 + 3) <= length) {
                        it.substring(i * 3, (i * 3 + 3)) + "  "
                    } else {
                        it.substring(i * 3, it.length) + "  "
                    }
                }
                scanCallback?.onResult(with(DialogInfo()) {
                    this.message = message
                    leftText = "重新扫描"
                    rightText = "确认绑定"
                    buttonColor = R.color.color_E7091D
                    cancelable = true
                    callback = object : ResultCallback<DialogButton> {
                        override fun onResult(result: DialogButton) {
                            if (result == DialogButton.LEFT) {
                                scanCallback?.onResult(ScanAction.RETRY)
                            } else if (result == DialogButton.RIGHT) {
                                scanCallback?.onResult(ScanAction.COMPLETE)
                            }
                        }
                    }
                    this
                })
            }
        }
    }

    /**
     * The bind has succeeded, so the parked scanner callback is dropped and the order is reloaded.
     * If the reloaded order carries an sf_bill_id, updateMenuItems leaves out the bind entry.
     */
    override fun onCheckBillIdRefreshed(model: MotherModel<CheckBillIdModel>?) {
        scanCallback = null
        ToastManager.getInstance().show(R.drawable.icon_toast_success, R.string.sf_bill_id_bind_success)
        presenter?.fetchOrderDetail(null, false)
    }

    /**
     * Writes the remaining transfer time. endTime and the server clock are in seconds, and their
     * difference is multiplied by 1000 and formatted with the mm:ss pattern; e.g. 75 seconds left
     * gives 75000 ms, shown as 01:15. Once the time has passed by at least one second, the text
     * stays 00:00 and the order is reloaded once for that endTime. An endTime of 0 or a missing
     * transferInfo leaves the text untouched.
     */
    private fun updateTransferCountdown() {
        if (currentOrder != null && currentOrder?.transferInfo != null) {
            val endTime = currentOrder?.transferInfo?.endTime ?: 0L
            if (endTime > 0) {
                val currentTime = OrderTimeHelper.getCurrentServerTime()
                var timeText = "00:00"
                if (endTime > currentTime) {
                    timeText = DateUtils.formatTime((endTime - currentTime) * 1000, minuteSecondFormat)
                } else if (currentTime - endTime >= 1L && expiredReloadEndTime != endTime && presenter != null) {
                    // Remembering the expired endTime stops every later poll tick from repeating
                    // the reload for the same deadline.
                    expiredReloadEndTime = endTime
                    presenter?.fetchOrderDetail(null, true)
                }
                this.timeText.text = timeText
            }
        }
    }

    /**
     * Renders an order. order_style 2 uses OrderDetailView; any other or missing style uses
     * OrderDetailBinder. Afterwards the title, menu, operate buttons and transfer panel are
     * refreshed from the same order.
     */
    private fun showOrder(order: Order) {
        hideError()
        val order_style = order.order_style
        if (order_style != null && order_style.toInt() == 2) {
            if (orderDetailView == null) {
                val orderDetailView = OrderDetailView(this)
                val contentView = orderDetailView.createView()
                // Added to the scroll view only on first use; later orders re-bind into this same
                // view, so repeated loads do not stack content.
                mScrollView.addView(contentView)
                this.orderDetailView = orderDetailView
            }
            orderDetailView?.bind(order, riderType)
        } else {
            if (orderDetailBinder == null) {
                val orderDetailBinder = OrderDetailBinder(this)
                val contentView = orderDetailBinder.createView()
                mScrollView.addView(contentView)
                this.orderDetailBinder = orderDetailBinder
            }
            orderDetailBinder?.bind(order, riderType, presenter!!)
        }
        updateTitleBar(order)
        updateMenuItems(order)
        val orderOperateBtnView = findViewById<OrderOperateBtnView>(R.id.orderOperateBtnView)
        val layoutParams: ViewGroup.LayoutParams = orderOperateBtnView.layoutParams
        // The operate bar is 44 dp high for pending orders and 60 dp for every other status.
        layoutParams.height = if (order.getOrderStatus() == OrderStatus.PENDING) {
            DensityUtils.dp2px(this, 44f)
        } else {
            DensityUtils.dp2px(this, 60f)
        }
        findViewById<OrderOperateBtnView>(R.id.orderOperateBtnView).layoutParams = layoutParams
        // The second argument tells the bar whether the page was opened with more than one id.
        // When an operation reports COMPLETE, the page closes after 600 ms; any other outcome
        // reloads the order.
        findViewById<OrderOperateBtnView>(R.id.orderOperateBtnView).bindOrder(
                order,
                mOrderIds.split(",").size > 1,
                PageType.Detail,
                riderType) { call ->
            if (call.state == OrderStatus.COMPLETE) {
                orderOperateBtnView.postDelayed({ finish() }, 600)
            } else {
                presenter?.fetchOrderDetail(null, true)
            }
        }
        updateTransferView(order)
    }

    /**
     * ActivityResultHandler, imported as an alias of OrderOperateHelper, gets the first chance at
     * every result; the request codes here are checked only when it returns false. Each branch
     * below ignores results that carry no data intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (ActivityResultHandler.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            // already handled
        } else if (requestCode == 1001) {
            data ?: return
            finish()
        } else if (requestCode == ShunShouFuActivity.REQUEST_CODE) {
            data ?: return
            // payType from onPayUrlLoaded decides the follow-up: "1" shows a success dialog whose
            // button closes the page, "2" only shows a toast, and any other value does nothing.
            if ("1" == payType) {
                DialogHelper.showTitledSingleButtonDialog(this,
                        "支付成功！",
                        "额度恢复可能会有延迟，请耐心等待",
                        "知道了",
                        R.color.color_333333,
                        DialogInterface.OnClickListener { d, i ->
                            d.dismiss()
                            finish()
                        }).show()
            } else if ("2" == payType) {
                ToastManager.getInstance().show("顺手付绑定成功")
            }
        } else if (requestCode == 1002) {
            data ?: return
            // A code extra of 0 refreshes the shared order list; a missing extra reads as -1 and
            // is ignored.
            if (data.getIntExtra("code", -1) == 0) {
                OrderListManager.getInstance().updateOrderList()
            }
        } else if (requestCode == 188) {
            data ?: return
            // The returned extra string is sent for validation just like a scanned code, without
            // the 12-character length test of the scan handler.
            data.getStringExtra("extra")?.let {
                presenter?.validateBillId(it)
            }
        }
    }

    /**
     * Refreshes the shared order list, dismisses any dialogs still held, stops the poll with id
     * 200 started in initData, and cancels network requests tagged with this class name.
     */
    override fun onDestroy() {
        super.onDestroy()
        PushLogger.debug("OrderDetailActivity --> onDestroy")
        OrderListManager.getInstance().updateOrderList()
        if (cancelDialog != null) {
            cancelDialog!!.dismiss()
        }
        if (mNotifyDialog != null) {
            mNotifyDialog!!.dismiss()
        }
        if (titleView != null) {
            titleView = null
        }
        PollingHelper.getInstance().cancelPolling(200)
        RequestManager.getInstance().cancelRequests(javaClass.name)
    }

    /**
     * A non-empty first value containing this order's id closes the page after 300 ms. The second
     * value is checked only when the first is empty, and reloads the order when it contains the
     * id.
     */
    @Subscribe
    fun onEvent(model: StringPair?) {
        model ?: return
        if (!TextUtils.isEmpty(model.first)) {
            // contains is a substring test, so a string listing several ids also matches.
            if (model.first.contains(mOrderId)) {
                mScrollView.postDelayed({ finish() }, 300)
            }
        } else if (!TextUtils.isEmpty(model.second)) {
            if (model.second.contains(mOrderId)) {
                presenter?.fetchOrderDetail(null, true)
            }
        }
    }

    /**
     * Re-renders the cached order without a request when both riderType and currentOrder are set;
     * otherwise it requests the detail. The pickup dialog check runs first, on every resume.
     */
    override fun onResume() {
        super.onResume()
        showNotifyDialog()
        if (riderType != null && currentOrder != null) {
            showOrder(currentOrder!!)
        } else {
            presenter?.fetchOrderDetail(null, false)
        }
    }

    /**
     * Needs mOrderId from onBeforeCreate, since it is passed to the presenter here. The poll is
     * cancelled before it is started, so id 200 never has two pollers running.
     */
    override fun initData() {
        PushLogger.debug("initView ---> ")
        presenter?.setOrderId(mOrderId)
        titleView.setLeftTextBg(R.drawable.icon_back)
        mScrollView = findViewById(R.id.order_detail_scroll_view)
        transferLayout = findViewById(R.id.order_detail_transfer_layout)
        timeText = findViewById(R.id.tv_time)
        waiteText = findViewById(R.id.tv_waite)
        callLayout = findViewById(R.id.layout_call_transfer)
        cancelLayout = findViewById(R.id.layout_cancle_tansfer)
        PollingHelper.getInstance().cancelPolling(200)
        // The callback filters on id 200 and does nothing before an order has loaded; each tick
        // refreshes the title time text and the transfer timer.
        PollingHelper.getInstance().startPollingWithDelay(200, "", object : ThrottledPolling(1000) {
            override fun polling(id: Int, action: String, startTime: Long) {
                if (200 == id) {
                    currentOrder?.let {
                        updateTitleBar(it)
                        updateTransferCountdown()
                    }
                }
            }
        }, 0, 1000)
    }

    /**
     * Id of the order shown; it is also matched against EventBus payloads to close or reload the
     * page.
     */
    lateinit var mOrderId: String

    private lateinit var mOrderIds: String

    private var orderDetailView: OrderDetailView? = null

    /**
     * endTime for which the expired-transfer reload was already requested; 0 until the first
     * expiry.
     */
    private var expiredReloadEndTime = 0L

    private var orderDetailBinder: OrderDetailBinder? = null

    /**
     * Scanner options, built on the first bind click and reused afterwards.
     */
    private var mScanOptions: ScanOptions.Builder? = null

    private var cancelDialog: BackoutOrderDialog? = null

    private var mNotifyAdapter: BaseListAdapter<String>? = null

    /**
     * Gates showNotifyDialog; it is cleared as soon as the dialog is about to show.
     */
    private var mNeedNotify: Boolean = false

    private var mNotifyDialog: SingleChoiceDialog? = null

    var mNotifyDialogBuilder: SingleChoiceDialog.Builder? = null
        private set

    private val mNotifyItems: MutableList<String> = mutableListOf()

    private var mReply: String? = null
    /**
     * Position of the picked pickup reply, -1 when none; it drives row colours and is reset on
     * each showing.
     */
    private var mSelectIndex: Int = -1

    private val hourMinuteFormat: DateFormat = SimpleDateFormat("HH:mm")
    private val hourMinuteSecondFormat: DateFormat = SimpleDateFormat("HH:mm:ss")
    private val minuteSecondFormat: DateFormat = SimpleDateFormat("mm:ss")

    /**
     * Created on the first overflow click and reused afterwards.
     */
    private var menuDialog: BottomSelectPopup<MenuBean>? = null

    private var mMenuAdapter: BaseListAdapter<MenuBean>? = null

    /**
     * Menu entries in display order, rebuilt by updateMenuItems for each loaded order.
     */
    private val mMenuItems: MutableList<MenuBean> = mutableListOf()

    private lateinit var bindSFBillBean: MenuBean
    private lateinit var transferOrderBean: MenuBean

    private lateinit var exReasonBean: MenuBean

    private lateinit var cancelBean: MenuBean

    private lateinit var backoutBean: MenuBean
    /**
     * Order status saved when the cancel entry is offered, then passed to OrderCancelActivity.
     */
    private var mCancelOrderStatus: Int = 0

    private lateinit var mScrollView: ScrollView

    private lateinit var transferLayout: RelativeLayout

    private lateinit var timeText: TextView

    private lateinit var waiteText: TextView

    private lateinit var callLayout: LinearLayout

    private lateinit var cancelLayout: LinearLayout

    /**
     * Rebuilds the menu by removing each conditional entry and adding it again, so no entry is
     * duplicated and positions stay fixed. For an order that can be transferred, is accepted, may
     * be cancelled and needs a waybill, [exReason] becomes [transfer, exReason], then [transfer,
     * exReason, backout], then [transfer, backout, exReason]. Cancel is then added at the end, and
     * bind goes first: [bind, transfer, backout, exReason, cancel].
     */
    private fun updateMenuItems(b: Order) {
        mMenuItems.remove(transferOrderBean)
        if (!TextUtils.isEmpty(b.isCanTransfer) && "1" == b.isCanTransfer) {
            mMenuItems.add(0, transferOrderBean)
        }
        mMenuItems.remove(backoutBean)
        when (b.getOrderStatus()) {
            OrderStatus.ACCEPTED, OrderStatus.ARRIVED -> {
                mMenuItems.add(backoutBean)
            }
            else -> {}
        }
        mMenuItems.remove(exReasonBean)
        mMenuItems.add(exReasonBean)
        mMenuItems.remove(cancelBean)
        if (!TextUtils.isEmpty(b.rider_can_cancel) && "1" == b.rider_can_cancel) {
            mCancelOrderStatus = b.order_status
            mMenuItems.add(cancelBean)
        }
        mMenuItems.remove(bindSFBillBean)
        val orderStatus = b.order_status
        // The bind entry appears only while the order has no sf_bill_id, show_sf_bill_id is 1 and
        // the status lies strictly between 0 and COMPLETE's code. Otherwise any parked scan
        // callback is dropped, so later validation replies are ignored.
        if (TextUtils.isEmpty(b.sf_bill_id) && b.show_sf_bill_id != null && b.show_sf_bill_id == 1 &&
                (orderStatus > 0) && (orderStatus < OrderStatus.COMPLETE.code)) {
            mMenuItems.add(0, bindSFBillBean)
        } else {
            scanCallback = null
        }
        mMenuAdapter?.notifyDataSetChanged()
        // The overflow button is hidden for reassigned, pending, completed and cancelled orders.
        // For other statuses, each call sets a fresh click listener that shows the popup over the
        // window's decor view.
        if (titleView != null) {
            if (b.getOrderStatus() == OrderStatus.REASSIGN ||
                    b.getOrderStatus() == OrderStatus.PENDING ||
                    b.getOrderStatus() == OrderStatus.COMPLETE ||
                    b.getOrderStatus() == OrderStatus.CANCEL) {
                titleView.getmRightView().visibility = View.GONE
            } else {
                titleView.getmRightView().visibility = View.VISIBLE
                titleView.setRightTextBg(R.drawable.icon_navbar_more)
                titleView.setRightClickListener { v ->
                    StatUtils.recordEvent(v.context, "detailpg.menubtn click")
                    if (menuDialog == null) {
                        menuDialog = BottomSelectPopup(this@OrderDetailActivity)
                        updateMenu()
                    }
                    menuDialog?.setAdapter(mMenuAdapter!!)
                    menuDialog?.showAtLocation(window.decorView, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
    }

    /**
     * Scanner callback waiting for a presenter reply. It is set by the scan handler and cleared
     * after a successful bind or when the order no longer offers binding. While it is null,
     * showToast and onCheckBillIdLoaded do nothing.
     */
    private var scanCallback: ResultCallback<Any>? = null

    /**
     * Closes the page when an OrderGrab event carries exactly this order's id; unlike onEvent,
     * this is an equality test.
     */
    @Subscribe
    fun onSubscribeEvent(event: AppEvent?) {
        event ?: return
        if (event.type == AppEvent.EventType.OrderGrab) {
            val orderId = event.data
            orderId ?: return
            if (orderId == mOrderId) {
                finish()
            }
        }
    }

    private var payType: String? = null

    private lateinit var colorSpan: ForegroundColorSpan

    /**
     * Rebuilds the title for the order's status on each load and each poll tick; order times are
     * in seconds and are multiplied by 1000 before formatting. Completed orders show the finish
     * time plus an overtime note in red when the left-time text contains 超, and any exception
     * falls back to a fixed title. Reassigned orders show the redistribution time. Other statuses
     * show the expected clock time plus the time left against the server clock, marked red the
     * same way.
     */
    private fun updateTitleBar(b: Order) {
        if (titleView != null) {
            builder.clear()
            builder.clearSpans()
            when (b.getOrderStatus()) {
                OrderStatus.COMPLETE -> {
                    try {
                        val finishTime = b.finish_time ?: 0L
                        val expectTime = b.expect_time
                        builder.append(DateUtils.formatTime(finishTime * 1000, hourMinuteFormat)).append("完成")
                        val leftText = OrderTimeHelper.formatLeftTime(finishTime, expectTime)
                        if (leftText.contains("超")) {
                            builder.append("   ")
                            // len marks where the appended note starts, so the red span covers
                            // only the note and not the finish time.
                            val len = builder.length
                            builder.append(leftText)
                            colorSpan = ForegroundColorSpan(resources.getColor(R.color.color_FF2D4B))
                            builder.setSpan(colorSpan, len, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                        titleView.setTitle(builder).setTitleColor(resources.getColor(R.color.color_333333))
                    } catch (e: Exception) {
                        titleView.setTitle("订单详情").setTitleColor(resources.getColor(R.color.color_333333))
                    }
                }
                OrderStatus.CANCEL -> {
                    titleView.setTitle("已取消").setTitleColor(resources.getColor(R.color.color_333333))
                }
                OrderStatus.REASSIGN -> {
                    try {
                        val redistributeTime = b.redistribute_time ?: 0L
                        val title = "${DateUtils.formatTime(redistributeTime * 1000, hourMinuteFormat)} 改派"
                        titleView.setTitle(title).setTitleColor(resources.getColor(R.color.color_333333))
                    } catch (e: Exception) {
                        titleView.setTitle("改派").setTitleColor(resources.getColor(R.color.color_333333))
                    }
                }
                else -> {
                    val expectTime = b.expect_time
                    // start marks where the left-time text begins, so only that part turns red.
                    builder.append(OrderTimeHelper.formatClock(expectTime)).append("   ")
                    val start = builder.length
                    val leftText = OrderTimeHelper.formatLeftTime(OrderTimeHelper.getCurrentServerTime(), b.expect_time)
                    builder.append(leftText)
                    if (leftText.contains("超")) {
                        colorSpan = ForegroundColorSpan(resources.getColor(R.color.color_FF2D4B))
                        builder.setSpan(colorSpan, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    titleView.setTitle(builder).setTitleColor(resources.getColor(R.color.color_333333))
                }
            }
        }
    }

    /**
     * When transferInfo is present, the transfer panel replaces the operate button bar and shows
     * the target rider's name and countdown. The call button opens the dialer with that rider's
     * phone, or an empty number when it is missing. Cancelling the transfer asks for confirmation
     * first. Then errno 0 shows a toast and reloads, any other errno closes the page, and a
     * failure does nothing.
     */
    private fun updateTransferView(b: Order) {
        if (b.transferInfo != null) {
            transferLayout.visibility = View.VISIBLE
            findViewById<OrderOperateBtnView>(R.id.orderOperateBtnView).visibility = View.GONE
            updateTransferCountdown()
            waiteText.text = "等待 " + b.transferInfo.toRName + " 接单"
            callLayout.setOnClickListener {
                val uri = Uri.parse("tel:" + (b.transferInfo.toRPhone ?: ""))
                val intent = Intent(Intent.ACTION_DIAL, uri)
                startActivity(intent)
            }
            cancelLayout.setOnClickListener { v ->
                DialogHelper.showDualButtonDialog(v.context, "是要取消转单吗？", "取消转单", 0, "再想想", DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Built only after the user confirms, from the order b that was bound when the
                    // listener was set; missing rider fields are sent as empty strings.
                    val params = HashMap<String, String>()
                    params["order_id"] = b.order_id
                    params["to_rider_id"] = b.transferInfo.toRid ?: ""
                    params["to_rider_name"] = b.transferInfo.toRName ?: ""
                    params["to_rider_phone"] = b.transferInfo.toRPhone ?: ""
                    OrderListManager.getInstance().cancelTransferOrder(this@OrderDetailActivity,
                            params, object : KnightOnSubscriberListener<String>() {
                        override fun onfailure(t: Throwable) {
                        }

                        override fun onsuccess(model: MotherModel<String>?) {
                            if (model != null) {
                                if (model.errno == 0) {
                                    ToastManager.getInstance().show("转单已取消", Gravity.CENTER)
                                    presenter?.fetchOrderDetail(null, true)
                                } else {
                                    finish()
                                }
                            }
                        }
                    })
                }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
            }
        } else {
            transferLayout.visibility = View.GONE
        }
    }

    /**
     * Held in the companion object, so these values are shared by every instance of this activity
     * and outlive any one of them; onBeforeCreate resets currentOrder for each new screen.
     */
    companion object {
        private var riderType: Int? = null
        private var currentOrder: Order? = null
    }
}
