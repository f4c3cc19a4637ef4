/*
 * Shows a full-screen popup that collects payment for a delivery order, letting the courier pick a
 * settlement type and then either show a payment QR code or enter a monthly account. Showing it
 * loads the settlement types and preselects the first one; for online pay it then fetches a QR
 * code and starts a self-rescheduling handler that polls the payment result, and a manual query
 * button runs the same check on demand. For monthly accounts, a verified account number plus a
 * non-empty company name enable a submit that either picks up or completes the order, depending on
 * its status. viewMode decides what the back button does and how tall the layout is, and every
 * dismiss goes through release, which stops polling and unregisters from the event bus.
 */
package com.solrodor.knight.order.popup

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.zxing.client.result.ParsedResultType
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.LoadingProgressView
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow
import com.solrodor.knight.base.PopupLayoutHelper
import com.solrodor.knight.bean.OrderCallBackModel
import com.solrodor.knight.code.encoder.QrCodeEncoder
import com.solrodor.knight.ext.addAfterTextChangedListener
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.ext.isAcceptedOrArrived
import com.solrodor.knight.ext.isFetchedOrArrivedUser
import com.solrodor.knight.ext.slideInLeftOutRight
import com.solrodor.knight.ext.slideOutLeftInRight
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.GetOnePayUrlModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayConstListModel
import com.solrodor.knight.models.PayResult
import com.solrodor.knight.models.SettlementType
import com.solrodor.knight.models.SettlementTypeModel
import com.solrodor.knight.order.detail.OrderCompleteHelper
import com.solrodor.knight.order.task.CompleteOrderParam
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.GetMonthCardInfoTask
import com.solrodor.knight.order.task.GetMonthCardParam
import com.solrodor.knight.order.task.GetOnePayCodeTask
import com.solrodor.knight.order.task.GetOnePayParam
import com.solrodor.knight.order.task.PayConstListTask
import com.solrodor.knight.order.task.PayConstParam
import com.solrodor.knight.order.task.PayDeliveryCostResultTask
import com.solrodor.knight.order.task.PayResultParam
import com.solrodor.knight.order.task.PickupOrderParam
import com.solrodor.knight.order.task.PickupOrderTask
import com.solrodor.knight.widget.VerificationEditView
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import com.solrodor.util.KeyboardUtils
import com.solrodor.widget.loadingstate.LoadingStateLayout

import java.text.DecimalFormat

import org.greenrobot.eventbus.Subscribe

/**
 * 订单收款PopupWindow
 */
class OrderPayPopup(val activity: Activity, val order: Order, val callback: (OrderCallBackModel)->Unit) : BasePopupWindow(activity) {

    // 当前状态：在线支付、月结支付、选择支付方式
    private var viewMode = ViewMode.OnLineView
    /**
     * The settlement type the user last chose, or the first one from the server. It is null until
     * the list loads, and while it is null the QR response never starts polling.
     */
    private var settlementType: SettlementTypeModel? = null

    /**
     * Lists the settlement types in the category view; its items' isSelected flags drive the check
     * marks.
     */
    private lateinit var mAdapter: BaseListAdapter<SettlementTypeModel>

    // 支付流水
    private var payResultId: String? = null

    // 微信支付 ALI支付宝 WX微信
    private var payChannel = "WX"

    // 二维码bitmap
    private var qrBitmap: Bitmap? = null

    // 是否轮询查询支付结果
    private var polling = false

    /**
     * Set once the settlement list loads successfully. The error retry button uses it to decide
     * whether to refetch only the QR code or the whole settlement list.
     */
    private var payConstList: PayConstListModel? = null

    /**
     * True only after the server accepted the entered monthly account. Completing or deleting
     * input resets it, so a stale verification never enables submit.
     */
    private var canSubmit = false
    /**
     * Formats the amount in cents divided by 100 with up to two decimals and no trailing zeros,
     * e.g. 1250 gives "12.5" and 1200 gives "12".
     */
    private val decimalFormat by lazy { DecimalFormat("#######.##") }
    /**
     * Reused for every title rebuild, which is why updatePriceText clears both spans and text
     * first.
     */
    private val builder by lazy { SpannableStringBuilder() }
    /**
     * The single span instance is re-applied on each rebuild after clearSpans removes it.
     */
    private val priceColorSpan by lazy { ForegroundColorSpan(activity.resources.getColor(R.color.color_F94C09)) }

    /**
     * Created lazily on the first completion and reused for later attempts, so only one helper and
     * one callback exist per popup.
     */
    private var payHandler: OrderCompleteHelper? = null

    // 轮询查询支付结果
    private var pollInterval = 2000L
    /**
     * The default Handler constructor binds to the Looper of the thread that builds the popup.
     * Each 1001 message runs one poll and queues the next one, so the chain continues until
     * removeCallbacksAndMessages(null) clears it.
     */
    private val pollHandler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg?.what == 1001) {
                pollPayResult()
                sendEmptyMessageDelayed(1001, pollInterval)
            }
        }
    }

    private lateinit var parentView: View
    private lateinit var bottomView: View
    private lateinit var scrollView: View
    private lateinit var closeImg: ImageView
    private lateinit var titleText: TextView

    private lateinit var payLayout: RelativeLayout

    private lateinit var payMethodLayout: RelativeLayout
    private lateinit var payMethodText: TextView

    private lateinit var payOnLineLayout: RelativeLayout
    private lateinit var payOnLineCategoryGroup: RadioGroup
    private lateinit var qrCodeImg: ImageView
    private lateinit var queryLayout: LinearLayout
    private lateinit var queryImg: ImageView
    private lateinit var queryResultText: TextView

    // 月结支付相关
    private lateinit var monthPayLayout: LinearLayout
    private lateinit var monthPayTipText: TextView
    private lateinit var mVerificationEditView: VerificationEditView
    private lateinit var companyTipText: TextView
    private lateinit var companyInputText: EditText
    private lateinit var monthPaySubmitlayout: LoadingStateLayout

    private lateinit var paySuccessLayout: LinearLayout

    private lateinit var mRecyclerView: RecyclerView

    private lateinit var loadingLayout: FrameLayout
    private lateinit var mLoadingView: LoadingProgressView
    private lateinit var loadingSuccessText: TextView

    private lateinit var errorLayout: LinearLayout
    private lateinit var errorImg: ImageView
    private lateinit var errorText: TextView
    private lateinit var errorBtnText: TextView

    /**
     * Views must be bound before configuring the window, because initView assigns contentView.
     */
    init {
        initView()
        configPopupWindow()
    }

    /**
     * Inflates the layout, binds every view group and sets the price title before the layout
     * becomes the popup content.
     */
    private fun initView() {
        parentView = View.inflate(activity, R.layout.popup_order_pay_layout, null)
        bottomView = parentView.findViewById(R.id.popup_bottom_layout)
        scrollView = parentView.findViewById(R.id.scrollView)
        closeImg = parentView.findViewById(R.id.popup_close_img)
        titleText = parentView.findViewById(R.id.popup_title_text)

        // The close icon doubles as a back button in the category view; handleBack decides which
        // action applies.
        closeImg.setOnClickListener { handleBack() }

        // 需收款
        updatePriceText()

        findLoadingViews()
        findErrorViews()
        findPayViews()

        initRecycler()

        contentView = parentView
    }

    private fun findLoadingViews() {
        loadingLayout = parentView.findViewById(R.id.loadingLayout)
        mLoadingView = parentView.findViewById(R.id.mLoadingView)
        loadingSuccessText = parentView.findViewById(R.id.loadingSuccessText)
    }

    private fun findErrorViews() {
        errorLayout = parentView.findViewById(R.id.errorLayout)
        errorImg = parentView.findViewById(R.id.error_img)
        errorText = parentView.findViewById(R.id.error_text)
        errorBtnText = parentView.findViewById(R.id.btn_text)
        // Retry shows the spinner and repeats whichever step failed. If the settlement list
        // already loaded, only the QR code is fetched again.
        errorBtnText.setOnClickListener {
            showLoadingState()
            // 获取二维码数据
            if (payConstList != null) {
                loadPayQrCode()
            } else {
                // 获取结算方式
                loadSettlementTypes()
            }
        }
    }

    private fun findPayViews() {
        payLayout = parentView.findViewById(R.id.payLayout)

        paySuccessLayout = parentView.findViewById(R.id.paySuccessLayout)

        findPayMethodViews()
        findOnlinePayViews()
        findMonthPayViews()
    }

    private fun findPayMethodViews() {
        payMethodLayout = parentView.findViewById(R.id.payMethodLayout)
        payMethodText = parentView.findViewById(R.id.payMethodText)
        payMethodLayout.setOnClickListener { switchToCategoryView() }
    }

    private fun findOnlinePayViews() {
        payOnLineLayout = parentView.findViewById(R.id.payOnLineLayout)
        payOnLineCategoryGroup = parentView.findViewById(R.id.payOnLineCategoryGroup)
        // Switching channels stores the new channel and fetches a fresh QR code for it. Unknown
        // ids return early, so payChannel and the current code stay unchanged.
        payOnLineCategoryGroup.setOnCheckedChangeListener { _, checkedId ->
            val channel = when (checkedId) {
                R.id.wechatRbtn -> "WX"
                R.id.alipayRbtn -> "ALI"
                else -> {
                    return@setOnCheckedChangeListener
                }
            }

            payChannel = channel
            loadPayQrCode()
        }
        qrCodeImg = parentView.findViewById(R.id.qrCodeImg)
        queryLayout = parentView.findViewById(R.id.queryLayout)
        queryImg = parentView.findViewById(R.id.queryImg)
        queryResultText = parentView.findViewById(R.id.queryResultText)
        // Stays disabled until a QR code has loaded, because a query needs payResultId from that
        // response.
        queryLayout.isEnabled = false
        // Disabling the button until the response arrives stops repeat taps from sending
        // overlapping queries. The result callback re-enables it.
        queryLayout.setOnClickListener {
            // 防Double click
            startQueryRotation()
            queryLayout.isEnabled = false
            queryResultText.text = "正在查询..."
            queryPayResult()
        }
    }

    private fun findMonthPayViews() {
        monthPayLayout = parentView.findViewById(R.id.monthPayLayout)
        monthPayTipText = parentView.findViewById(R.id.monthPayTipText)
        mVerificationEditView = parentView.findViewById(R.id.mVerificationEditView)

        // Finishing the account number triggers server verification, and submit stays disabled
        // until that verification succeeds. Deleting a digit disables submit again and restores
        // the grey hint.
        mVerificationEditView.setInputCompleteListener(object : VerificationEditView.InputCompleteListener {
            override fun onComplete() {
                // 验证结算账号
                canSubmit = false
                updateSubmitState()
                queryMonthCardInfo(mVerificationEditView.getInputContent())
            }

            override fun onDelete() {
                canSubmit = false
                updateSubmitState()
                monthPayTipText.text = "请输入月结账号"
                monthPayTipText.setTextColor(context.resources.getColor(R.color.color_999999))
            }
        })

        // 重新设定输入框宽度
        val itemWidth = Math.round((DisplayUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 126f)).toFloat() / 10)
        // Splits the screen width minus 126 dp into ten equal item widths, rounded. For example, a
        // 1080 px screen at density 3 loses 378 px, leaving 702 / 10 = 70.2, which rounds to 70
        // px.
        mVerificationEditView.setEtItemWidth(itemWidth)

        companyTipText = parentView.findViewById(R.id.companyTipText)
        companyInputText = parentView.findViewById(R.id.companyInputText)
        // The company name is re-checked on every edit, so clearing it disables submit even after
        // a successful account check.
        companyInputText.addAfterTextChangedListener { updateSubmitState() }

        monthPaySubmitlayout = parentView.findViewById(R.id.monthPaySubmitlayout)
        monthPaySubmitlayout.isEnabled = false
        // onRetry is the submit action. Accepted or arrived orders are picked up, and fetched or
        // arrived-at-user orders are completed; an order in any other status does nothing.
        monthPaySubmitlayout.setMOnStateClickListener(object : LoadingStateLayout.OnStateClickListener {

            override fun onRetry(view: View) {
                if (order.isAcceptedOrArrived()) {
                    // 提交取货
                    submitPickup(order)
                } else if (order.isFetchedOrArrivedUser()) {
                    // 收款
                    if (payHandler == null) {
                        // The completion result is always forwarded to the caller, but the popup
                        // closes only when the order reached COMPLETE, so the user can retry after
                        // other results.
                        payHandler = OrderCompleteHelper(activity, order) { callbackModel ->
                            monthPaySubmitlayout.hideLoading()

                            callback(callbackModel)
                            if (callbackModel.state == OrderStatus.COMPLETE) {
                                dismiss()
                            }
                        }
                    }
                    // Sends the order id and status, the entered monthly account, the company
                    // name, the chosen settlement type, the photos and the unpaid amount in cents
                    // as a string.
                    val param = CompleteOrderParam(order.order_id, order.order_status.toString(), "1", mVerificationEditView.getInputContent(),
                        companyInputText.text.toString(), settlementType?.settlement_type, order.picUrls,
                        order.price_info.unpaid_money.toString())
                    payHandler?.complete(param)
                }
            }
        })
    }

    /**
     * Submit is enabled only when the company name is non-empty and the account passed server
     * verification; both conditions are re-evaluated here.
     */
    private fun updateSubmitState() {
        val input = companyInputText.text
        monthPaySubmitlayout.isEnabled = input.isNotEmpty() && canSubmit
    }

    private fun initRecycler() {
        mRecyclerView = parentView.findViewById(R.id.mRecyclerView)
        val layoutMagager = LinearLayoutManager(activity)
        mRecyclerView.layoutManager = layoutMagager
        createAdapter()
        mRecyclerView.adapter = mAdapter
    }

    /**
     * The popup fills the screen and ignores outside taps, so it closes only through handleBack or
     * a completed payment. Being focusable lets its EditText fields take keyboard input, and
     * disabling clipping lets the window extend past the screen bounds.
     */
    private fun configPopupWindow() {
        // 设置外部不可取消
        isOutsideTouchable = false
        // 获取焦点
        isFocusable = true
        // 设置弹窗背景
        setBackgroundDrawable(BitmapDrawable())
        height = FrameLayout.LayoutParams.MATCH_PARENT
        width = FrameLayout.LayoutParams.MATCH_PARENT

        isClippingEnabled = false
    }

    private fun createAdapter() {
        mAdapter = SettlementAdapter(activity,R.layout.item_order_detail_selector_layout)
    }

    /**
     * Binds each settlement type as a row with a name and a check mark shown only for the selected
     * item.
     */
    inner class SettlementAdapter(context: Context, layoutResId: Int) : BaseListAdapter<SettlementTypeModel>(context, layoutResId) {
        override fun bindItem(holder: CommonViewHolder, item: SettlementTypeModel, extra: Int, position: Int) {
            holder.itemView.setOnClickListener(SettlementClickListener(item))
            val nameText = holder.findView<TextView>(R.id.itemNameText)
            val checkImg = holder.findView<ImageView>(R.id.itemCheckImg)
            checkImg.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            holder.itemView.isSelected = item.isSelected
            nameText.text = item.settlement_type_name
        }

        /**
         * Marks only the clicked model as selected, records it, rebuilds the pay view for it, then
         * refreshes the list and slides back to the pay view.
         */
        private inner class SettlementClickListener(private val model: SettlementTypeModel) : View.OnClickListener {
            override fun onClick(v: View?) {
                for (i in data) {
                    i.isSelected = i == model
                    if (i == model) {
                        // 记录选择的类型，同时填充数据，切换ViewMode
                        settlementType = i
                        applySettlementTypeView(i)
                    }
                }
                notifyDataSetChanged()
                applySettlementViewState()
            }
        }
    }

    /**
     * 获取二维码图片使用的数据
     */
    private fun loadPayQrCode() {
        val order_fee = order.price_info?.unpaid_money
        val param = GetOnePayParam(
            order.order_id,
            order_fee.toString(),
            order.weight.toString(),
            payChannel,
            order.picUrls,
            order.insured_info!!.declared_value.toString(),
            order.insured_info?.goods_type,
            order.sf_bill_id,
            order.user_address,
            order.user_lat.toString(),
            order.user_lng.toString()
        )

        GetOnePayCodeTask.execute(param) { response ->
            hideLoadingLayout()
            scrollView.visibility = View.VISIBLE
            if (response != null && response.errno == 0) {
                if (response.data != null) {
                    showQrCode(response.data)
                }
                // 轮询支付结果
                pollHandler.removeCallbacksAndMessages(null)
                // Clearing first means at most one polling chain exists, even after a channel
                // switch or a refresh after a failed payment.
                if (settlementType?.settlement_type == SettlementType.OnLinePay.value) {
                    pollHandler.sendEmptyMessageDelayed(1001, pollInterval)
                    polling = true
                }
                // A null data field with errno 0 still counts as success. The old QR code and
                // payResultId stay in place, but polling restarts.
                errorLayout.visibility = View.GONE

                resetQueryButton()
            } else {
                showErrorState()
            }
        }
    }

    /**
     * 显示二维码数据
     */
    private fun showQrCode(data: GetOnePayUrlModel) {
        // Keeps the id of the payment record; both the polling and the manual queries need it.
        payResultId = data.pay_result_id

        val logo: Bitmap
        // Only "WX" gets the WeChat logo, and any other channel value gets the Alipay logo.
        if (payChannel == "WX") {
            logo = BitmapFactory.decodeResource(activity.resources, R.drawable.icon_qrcode_weixinpay)
        } else {
            logo = BitmapFactory.decodeResource(activity.resources, R.drawable.icon_qrcode_alipay)
        }
        val codeEncoder = QrCodeEncoder.Builder(context)
            .setSize(DensityUtils.dpToPx(context, 250f))
            .setContents(data.pay_url)
            .setMargin(0)
            .setLogo(logo)
            .setParsedResultType(ParsedResultType.URI)
            .build()
        // The previous bitmap is recycled before a new one replaces it. Encoding errors are
        // swallowed, and the image view is left unchanged.
        try {
            qrBitmap?.recycle()
            qrBitmap = codeEncoder.encodeAsBitmap()
            qrCodeImg.setImageBitmap(qrBitmap)
            qrCodeImg.scaleType = ImageView.ScaleType.FIT_XY
        } catch (e: Exception) {
        }

    }

    /**
     * 查询支付结果
     */
    private fun queryPayResult() {
        if (payResultId != null) {
            val param = PayResultParam(order.order_id, payResultId!!)
            PayDeliveryCostResultTask.execute(param) {
                // The button is re-enabled for every response, including null and errors, so a
                // failed query never leaves it stuck.
                queryLayout.isEnabled = true
                queryResultText.text = "查询支付结果"

                if (it == null || it.errno != 0) {
                    return@execute
                }

                val data = it.data
                if (data != null) {
                    if (data.payresult == PayResult.Success.value) {// success
                        mLoadingView.setVisibility(View.GONE)
                        loadingSuccessText.setVisibility(View.VISIBLE)
                        loadingSuccessText.text = if (order.isAcceptedOrArrived()) "取货成功" else "送达完成"
                        pollHandler.removeCallbacksAndMessages(null)
                        polling = false
                        loadingSuccessText.postDelayed({
                            if (order.isAcceptedOrArrived()) {
                                callback(OrderCallBackModel(0, OrderStatus.FETCHED))
                            } else {
                                callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                            }
                            dismiss()
                        }, 300)
                    } else if (data.payresult == PayResult.Failed.value) {// failed
                        ToastManager.getInstance().show("支付失败，二维码已刷新，请重试", Gravity.CENTER)
                        // A new code replaces the failed payment, and loadPayQrCode restarts
                        // polling for the new payResultId.
                        loadPayQrCode()
                    } else if (data.payresult == PayResult.Processing.value) {// processing
                        ToastManager.getInstance().show("支付处理中...", Gravity.CENTER)
                    }
                }
            }
        } else {
            ToastManager.getInstance().show("缺失支付流水号", Gravity.CENTER)
        }
    }

    /**
     * 查询月结信息
     */
    private fun queryMonthCardInfo(month: String) {
        val param = GetMonthCardParam(order.order_id, month)
        GetMonthCardInfoTask.execute(param) { response ->
            if (response != null && response.errno == 0) {
                canSubmit = true
                monthPayTipText.text = "请输入月结账号"
                monthPayTipText.setTextColor(context.resources.getColor(R.color.color_999999))
            } else {
                canSubmit = false
                monthPayTipText.setTextColor(context.resources.getColor(R.color.color_e7091d))
                monthPayTipText.text = response?.errmsg?:"服务出错了！"
            }

            updateSubmitState()
        }
    }

    /**
     * 月结支付提交取货
     */
    private fun submitPickup(order: Order) {
        val params = PickupOrderParam(
            order.order_id, order.order_status.toString(), order.weight.toString(), order.price_info.unpaid_money.toString(),
            mVerificationEditView.getInputContent(), companyInputText.text.toString(), order.insured_info.declared_value.toString(),
            order.insured_info.goods_type, order.sf_bill_id, order.picUrls, settlementType?.settlement_type
            , order.user_address, order.user_lat.toString(), order.user_lng.toString()
        )
        PickupOrderTask.execute(params) { response ->
            monthPaySubmitlayout.hideLoading()
            if (response != null && response.errno == 0) {
                callback(OrderCallBackModel(0, OrderStatus.FETCHED))
                dismiss()
            } else {
                callback(OrderCallBackModel(-1, order.getOrderStatus()))
            }
        }
    }

    /**
     * Restores the query button after a QR load or a poll response.
     */
    private fun resetQueryButton() {
        queryLayout.isEnabled = true
        queryResultText.text = "查询支付结果"
    }

    /**
     * In the pay views the back control closes the popup and reports -1 with the unchanged status.
     * In the category view it only returns to the pay view.
     */
    private fun handleBack() {
        when(viewMode){
            ViewMode.OnLineView, ViewMode.MonthCardView ->  {
                // 关闭窗体，回调信息
                callback(OrderCallBackModel(-1, order.getOrderStatus()))
                release()
            }
            ViewMode.CategoryView -> {
                // 切换状态，展示数据
                applySettlementViewState()
            }
        }
    }

    /**
     * Shared teardown for every close path, since dismiss calls it. It stops polling, hides the
     * keyboard, unregisters from the bus so background events no longer restart polling, and
     * animates the popup out.
     */
    private fun release() {
        polling = false
        mVerificationEditView.requestFocus()
        monthPaySubmitlayout.hideLoading()
        mVerificationEditView.hideKeyboard()
        pollHandler.removeCallbacksAndMessages(null)

        BusMessageManager.getInstance().unRegisterObserver(this)

        fadeOutAndDismiss(parentView)
        slideOut(bottomView)
    }

    /**
     * Hides both keyboards, then 200 ms later swaps in the list, a "payment method" title and a
     * back icon.
     */
    private fun switchToCategoryView() {
        viewMode = ViewMode.CategoryView

        mVerificationEditView.hideKeyboard()
        KeyboardUtils.hideKeyboard(companyInputText)
        mRecyclerView.postDelayed({
            setTitleText("支付方式")
            slideOutLeftInRight(scrollView, mRecyclerView)
            closeImg.setImageResource(R.drawable.icon_back)
        }, 200)
    }

    /**
     * 根据结算方式显示内容
     */
    private fun applySettlementTypeView(settlementType: SettlementTypeModel) {
        payMethodText.text = settlementType.settlement_type_name
        if (settlementType.settlement_type == SettlementType.OnLinePay.value) {
            payOnLineLayout.visibility = View.VISIBLE
            monthPayLayout.visibility = View.GONE
            loadPayQrCode()
            // refreshMeasure is passed because the online section just became visible and changes
            // the content size.
            PopupLayoutHelper.layout(this, bottomView, DensityUtils.dpToPx(activity, 490f), refreshMeasure = true)
        } else if (settlementType.settlement_type == SettlementType.MonthCardPay.value) {
            hideLoadingLayout()
            scrollView.visibility = View.VISIBLE
            // Leaving online pay must stop the chain, or polling could report a payment for a QR
            // code that is no longer shown.
            polling = false
            pollHandler.removeCallbacksAndMessages(null)
            payOnLineLayout.visibility = View.GONE
            monthPayLayout.visibility = View.VISIBLE
            mVerificationEditView.showKeyboard()
        }
    }

    private fun setTitleText(text: CharSequence) {
        titleText.text = text
    }

    /**
     * 获取结算方式
     */
    private fun loadSettlementTypes() {
        showLoadingState()
        val param = PayConstParam(order.order_id)
        PayConstListTask.execute(param) {
            if (it != null && it.errno == 0) {
                val data = it.data
                data?.let { list ->
                    payConstList = list
                    val settlementList = list.settlement_type_list
                    settlementList?.let { settlementList ->
                        mAdapter.setData(settlementList)
                        if (settlementList.isNotEmpty()) {
                            settlementList[0].apply {
                                isSelected = true
                                // The view is applied before settlementType is assigned, so the QR
                                // request is started before the selection is recorded.
                                applySettlementTypeView(settlementList[0])
                                settlementType = settlementList[0]
                            }
                        }
                    }
                }
            } else {
                showErrorState()
            }
        }
    }

    /**
     * Sets viewMode from the recorded type and slides the pay view back in. After 200 ms it
     * restores the price title and close icon; if no type is recorded, viewMode stays as it was.
     */
    private fun applySettlementViewState() {
        // 按已选的结算方式恢复视图状态
        settlementType?.let { settlementType ->
            if (settlementType.settlement_type == SettlementType.OnLinePay.value) {
                viewMode = ViewMode.OnLineView
            } else if (settlementType.settlement_type == SettlementType.MonthCardPay.value) {
                viewMode = ViewMode.MonthCardView
            }
        }
        slideInLeftOutRight(scrollView, mRecyclerView)
        payLayout.postDelayed({
            updatePriceText()
            closeImg.setImageResource(R.drawable.dialog_icon_close)
        }, 200)
    }

    /**
     * Builds "需收款 <amount> 元", with only the amount coloured. For 1250 cents the prefix is 4
     * characters, so the span covers indices 4 to 8 around "12.5".
     */
    private fun updatePriceText() {
        builder.clearSpans()
        builder.clear()
        builder.append("需收款 ")
        val startIndex = builder.length

        builder.append(decimalFormat.format(order.price_info.unpaid_money.toFloat() / 100))
        val endIndex = builder.length
        builder.append(" 元")
        builder.setSpan(priceColorSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        setTitleText(builder)
    }

    /**
     * Shows the spinner and hides the error view while a request runs.
     */
    private fun showLoadingState() {
        loadingLayout.visibility = View.VISIBLE
        mLoadingView.visibility = View.VISIBLE
        mLoadingView.setShow(true)
        errorLayout.visibility = View.GONE
    }

    /**
     * Spins the refresh icon once over 800 ms as feedback for a manual query.
     */
    private fun startQueryRotation() {
        val rotationAnim = ObjectAnimator.ofFloat(queryImg, "rotation", 0f, 360f)
        rotationAnim.duration = 800
        rotationAnim.interpolator = LinearInterpolator()
        rotationAnim.start()
    }

    private fun hideLoadingLayout() {
        loadingLayout.visibility = View.GONE
    }

    /**
     * Replaces the pay content with the error view; the retry button's handler decides what to
     * reload.
     */
    private fun showErrorState() {
        mLoadingView.setShow(false)
        loadingLayout.visibility = View.GONE
        errorLayout.visibility = View.VISIBLE
        scrollView.visibility = View.GONE
    }

    /**
     * Stops polling and shows the success layout briefly before closing. The caller is notified
     * before this runs.
     */
    private fun showPaySuccess() {
        pollHandler.removeCallbacksAndMessages(null)
        polling = false
        paySuccessLayout.visibility = View.VISIBLE
        paySuccessLayout.postDelayed({
            dismiss()
        }, 300)
    }

    /**
     * 接收Event事件
     */
    @Subscribe
    fun onEvent(event: AppEvent) {
        when (event.type) {
            AppEvent.EventType.Background -> {
                pollHandler.removeCallbacksAndMessages(null)
            }
            AppEvent.EventType.Foreground -> {
                if (polling) {
                    pollHandler.removeCallbacksAndMessages(null)
                    pollHandler.sendEmptyMessageDelayed(1001, pollInterval)
                }
            }
            else -> {}
        }
    }

    /**
     * Every dismissal, including the delayed success paths, goes through release so the handler
     * and the bus registration are cleaned up.
     */
    override fun dismiss() {
        release()
    }

    /**
     * 轮询查询支付结果
     */
    private fun pollPayResult() {
        payResultId?.let {
            val param = PayResultParam(order.order_id, payResultId!!)
            PayDeliveryCostResultTask.execute(param) {
                resetQueryButton()
                if (it == null) {
                    return@execute
                }

                it.data?.let { data ->
                    // 使用服务端返回的轮询间隔
                    if (pollInterval != data.time_interval * 1000L) {
                        pollInterval = data.time_interval * 1000L
                    }
                    if (data.payresult == PayResult.Success.value) {// success
                        if (order.isAcceptedOrArrived()) {
                            callback(OrderCallBackModel(0, OrderStatus.FETCHED))
                        } else {
                            callback(OrderCallBackModel(0, OrderStatus.COMPLETE))
                        }
                        showPaySuccess()
                    }
                }
            }
        }
    }

    /**
     * Re-applies the sheet height on each layout pass: 490 dp for the online and category views,
     * 370 dp for the monthly view.
     */
    override fun onGlobalLayout() {
        super.onGlobalLayout()
        val height =
            when(viewMode) {
                ViewMode.OnLineView, ViewMode.CategoryView -> {
                    DensityUtils.dpToPx(activity, 490f)
                }
                else -> {
                    DensityUtils.dpToPx(activity, 370f)
                }
            }

        PopupLayoutHelper.layout(this,bottomView,height,true,scrollView)
    }

    /**
     * Showing the popup starts its animations, requests the settlement types and subscribes to app
     * events. release undoes the subscription.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(parentView)
        slideIn(bottomView)

        // 获取结算方式
        loadSettlementTypes()

        BusMessageManager.getInstance().registerObserver(this)
    }

    /**
     * Tracks which panel is visible; handleBack and onGlobalLayout branch on it.
     */
    enum class ViewMode {
        OnLineView, MonthCardView, CategoryView
    }
}
