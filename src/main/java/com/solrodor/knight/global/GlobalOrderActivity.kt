package com.solrodor.knight.global

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.dns.RequestManager
import com.solrodor.knight.HomeActivity
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.global.OrderOperator.OrderActionListener
import com.solrodor.knight.global.OrderOperator
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.services.NewBellringService
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.views.LabelLayout
import com.solrodor.polling.PollingHelper
import com.solrodor.polling.PollingListener
import com.solrodor.util.DateUtils
import com.solrodor.util.DisplayUtils
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.concurrent.ConcurrentHashMap

class GlobalOrderActivity : BaseActivity<LifecycleCallback>(), OrderActionListener, OrderListManager.OrderListConfirmListener {

    @SuppressLint("SimpleDateFormat")
    private val timeFormat = SimpleDateFormat("mm:ss")

    lateinit var adapter: MultiTypeAdapter<Any>
    lateinit var layoutManager: LinearLayoutManager

    private val orderList = ArrayList<Any>()
    private val newGroup = ArrayList<Any>()
    private val resultGroup = ArrayList<Any>()

    private var spannableBuilder : SpannableStringBuilder? = null
    private var orangeSpan : ForegroundColorSpan? = null

    private var acceptMenu : MenuBean? = null
    private var knownMenu : MenuBean? = null
    private var willCancelOrderArray : MutableList<Order>? = null

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    companion object {

        private var audioManager: AudioManager? = null

        fun launchIfConfirmPending() {

            val context = SFKnightApplication.stateAccessor.appContext ?: return

            if (OrderListManager.getInstance().hasConfirmContent()) {
                NewBellringService.start(context)

                if (!DisplayUtils.isKeyguardLocked(context) && DisplayUtils.isScreenOn(context)) {
                    val intent = Intent(context, GlobalOrderActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            }
        }

        fun clearAudioManager(){
            audioManager = null
        }

        /** Home screen and its ball: opens the popup while orders wait for confirmation. */
        fun start() = launchIfConfirmPending()

        /** Message polling: rings and reopens the popup while orders still wait. */
        fun refresh() = launchIfConfirmPending()

        /** After the order list reloads: the bell stops once nothing waits for confirmation. */
        fun adjustTaskStatus() {
            if (!OrderListManager.getInstance().hasConfirmContent()) stop()
        }

        /** Home screen closed: stops the bell. */
        fun stop() {
            val context = SFKnightApplication.stateAccessor.appContext ?: return
            context.stopService(Intent(context, NewBellringService::class.java))
            clearAudioManager()
        }

    }

    class GroupViewTypes : ViewTypeResolver<Any> {

        override fun typeAt(viewType: Int): Int {
            return when (viewType) {
                1 -> R.layout.item_global_group_name_layout
                2 -> R.layout.subitem_new_msg_global
                3 -> R.layout.item_global_transfer_order_layout
                4 -> R.layout.item_global_transfer_order_cancel_layout
                5 -> R.layout.item_global_transfer_order_result_layout
                6 -> R.layout.item_global_group_confirm_layout
                else -> R.layout.item_global_group_name_layout
            }
        }

        override fun typeOf(position: Int, t: Any?): Int {
            return if (t is Order) {
                if (t.transferInfo == null) {
                    2
                } else {
                    val tag = t.tag
                    return when {
                        tag == "cancel" -> 4
                        tag == "success" -> 5
                        tag == "failed" -> 5
                        else -> 3
                    }
                }
            } else if (t is MenuBean) {
                 6
            }  else {
                1
            }
        }

    }

    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.bottom_to_top_in, R.anim.top_to_bottom_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_global_order)

        OrderListManager.getInstance().addOrderListConfirmListener(this)
        OrderOperator.getInstance().addListener(this)

        setupWindow()

        findViewById<RelativeLayout>(ResourceIds.ViewIds.mParentContentLayout).setOnClickListener { finish() }

        PollingHelper.getInstance().cancelPolling(100)
        // Refreshes the countdown and status of the visible transfer orders every second
        PollingHelper.getInstance().startPollingWithDelay(100, "", object : PollingListener {
            override fun onPolling(action: Int, data: String?) {
                val count = layoutManager.childCount

                for (i in 0 until count) {
                    val itemView = layoutManager.getChildAt(i)
                    val tag = itemView?.tag
                    if (itemView != null && tag is Order) {
                        val endtime = itemView?.findViewById<TextView>(R.id.tv_time)
                        val orderStatus = itemView?.findViewById<TextView>(R.id.tv_timeleft)
                        endtime?.apply {
                            showCountdown(this, (tag as Order).transferInfo!!.endTime)
                        }
                        orderStatus?.apply {
                            if (spannableBuilder == null) {
                                spannableBuilder = SpannableStringBuilder()
                            }
                            bindOrderStatus(this, tag as Order, spannableBuilder!!)
                        }
                    }
                }
            }

        }, 0, 1000)
        findViewById<LinearLayout>(ResourceIds.ViewIds.mLayoutClose).setOnClickListener { view ->
            StatUtils.recordEvent(view.context, "jiedanpg.closebtn click")
            finish()
        }

        initAdapter()

        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(ResourceIds.ViewIds.mRecyclerView).let {
            it.layoutManager = layoutManager
            it.adapter = adapter
        }

        orderList.clear()
        orderList.addAll(buildOrderList())

        adapter.setData(orderList)
    }


    private fun onMenuClick(data: MenuBean) {
        if(data.title == MenuTitle.ACCEPT){
            OrderOperator.getInstance().confirmNewOrders(this)
        }else{
            OrderOperator.getInstance().confirmKnownOrders(this)
        }
    }

    private fun initAdapter() {
        val dataTypeAdapter = object : MultiTypeAdapter<Any>(this, GroupViewTypes()) {

            override fun bindItem(holder: CommonViewHolder, item: Any, viewType: Int, position: Int) {
                when (viewType) {
                    1 -> if (item is String) {
                        bindGroupHeader(holder, item, position)
                    }
                    2 -> if (item is Order) {
                        bindFetchOrderItem(holder, item, position, mGroup)
                    }
                    3 -> if (item is Order) {
                        bindNewOrderItem(holder, item, position)
                    }
                    4 -> if (item is Order) {
                        bindCancelledItem(holder, item, position)
                    }
                    5 -> if (item is Order) {
                        bindResultItem(holder, item, position, mGroup)
                    }
                    6 -> if (item is MenuBean) {
                        bindMenuItem(holder, item, position)
                    }
                    else -> {

                    }
                }
            }

        }
        adapter = dataTypeAdapter as MultiTypeAdapter<Any>
    }

    private fun bindMenuItem(holder: CommonViewHolder, t: MenuBean, position: Int){
        val confirm = holder.getView(R.id.tv_confirm) as TextView
        confirm.text = t.title
        confirm.setTextColor(if(t.title == MenuTitle.KNOWN) getResources().getColor(R.color.color_262B3C) else Color.WHITE)
        confirm.setBackgroundResource(if(t.title == MenuTitle.KNOWN) R.drawable.shape_transfer_refuse_bg else R.drawable.shape_transfer_accept_bg)
        confirm.setOnClickListener { onMenuClick(t) }

    }

    private fun bindNewOrderItem(holder: CommonViewHolder, item: Order, position: Int) {
        val topLine = holder.getView(R.id.topLine)
        val tv_title = holder.getView(R.id.tv_title) as TextView
        val tv_transfer_name_phone = holder.getView(R.id.tv_transfer_name_phone) as TextView
        val layout_call = holder.getView(R.id.layout_call) as LinearLayout
        val tv_timeleft = holder.getView(R.id.tv_timeleft) as TextView

        val tv_shop_name_fetch = holder.getView(R.id.tv_shop_name_fetch) as TextView
        val tv_address_fetch = holder.getView(R.id.tv_address_fetch) as TextView
        val tv_address_send = holder.getView(R.id.tv_address_send) as TextView

        val layout_label = holder.getView(R.id.layout_label) as LabelLayout

        val tv_refuse = holder.getView(R.id.tv_refuse) as TextView
        val layout_accept = holder.getView(R.id.layout_accept) as LinearLayout
        val tv_time = holder.getView(R.id.tv_time) as TextView

        holder.itemView.tag = item
        val order = item

        tv_title.text = "转单${(position + 1)}"
        tv_transfer_name_phone.text = "${order.transferInfo?.fromRName} ${order.transferInfo?.fromRPhone}"
        layout_call.setOnClickListener {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${order.transferInfo?.fromRPhone}"))
            startActivity(intent)
        }
        tv_shop_name_fetch.text = order.shop_name
        tv_address_fetch.text = order.shop_address
        tv_address_send.text = order.user_address
        layout_label.setLabels(order.labs)
        tv_refuse.setOnClickListener {
            OrderOperator.getInstance().refuseTransfer(order, this)
        }
        layout_accept.setOnClickListener {
            OrderOperator.getInstance().acceptTransfer(order, this)
        }

        /**
         * 同時更新一次倒計時和未確認以及違約狀態
         */
        showCountdown(tv_time, order.transferInfo!!.endTime)

        if (spannableBuilder == null) {
            spannableBuilder = SpannableStringBuilder()
        }
        bindOrderStatus(tv_timeleft, order, spannableBuilder!!)
        topLine.visibility = if (position == 0) View.GONE else View.VISIBLE
    }


    private fun bindFetchOrderItem(holder: CommonViewHolder, item: Order, position: Int, group: List<Any>) {

        val layout_no_fetch = holder.getView(R.id.layout_no_fetch) as LinearLayout
        val tv_no_fetch = holder.getView(R.id.tv_no_fetch) as TextView

        val layout_address_fetch = holder.getView(R.id.layout_address_fetch) as LinearLayout
        val tv_address_fetch = holder.getView(R.id.tv_address_fetch) as TextView
        val tv_address_send = holder.getView(R.id.tv_address_send) as TextView

        val bottomLine = holder.getView(R.id.bottomLine)

        val order = item

        tv_address_fetch.text = order.shop_info
        tv_address_send.text = order.user_address
        tv_no_fetch.text = order.shop_info


        val size = group.size - 1
        if (position >= 0 && size > position) {
            bottomLine.visibility = if (group[position + 1] is Order) View.VISIBLE else View.GONE
        } else {
            bottomLine.visibility = View.GONE
        }

        val isZhudianRider = RiderManager.getInstance().isZhudianRider
        if (isZhudianRider) {
            layout_address_fetch.visibility = View.GONE
            layout_no_fetch.visibility = View.VISIBLE
        } else {
            layout_address_fetch.visibility = View.VISIBLE
            layout_no_fetch.visibility = View.GONE
        }
    }

    private fun bindGroupHeader(holder: CommonViewHolder, item: String, position: Int) {
        val topLine = holder.getView(R.id.topLine)
        val tv_title = holder.getView(R.id.tv_title) as TextView
        tv_title.text = item

        topLine.visibility = if (position == 0) View.GONE else View.VISIBLE
    }

    private fun bindResultItem(holder: CommonViewHolder, item: Order, position: Int, group: List<Any>) {

        val tv_shop_name_fetch = holder.getView(R.id.tv_shop_name_fetch) as TextView
        val tv_address_fetch = holder.getView(R.id.tv_address_fetch) as TextView
        val tv_address_send = holder.getView(R.id.tv_address_send) as TextView

        val tv_transfer_from = holder.getView(R.id.tv_transfer_from) as TextView
        val tv_transfer_name_phone = holder.getView(R.id.tv_transfer_name_phone) as TextView

        val bottomLine = holder.getView(R.id.bottomLine)

        val order = item
        tv_shop_name_fetch.text = order.shop_info
        tv_address_fetch.text = order.shop_address
        tv_address_send.text = order.user_address
        tv_transfer_from.text = if ("success" == order.tag) "接收骑士：" else "拒绝骑士："
        tv_transfer_name_phone.text = "${order.transferInfo?.toRName} ${order.transferInfo?.toRPhone}"

        val length = group.size - 1
        bottomLine.visibility = if (length > position && position >= 0 && group[position + 1] is Order) View.VISIBLE else View.GONE
    }

    private fun bindCancelledItem(holder: CommonViewHolder, item: Order, position: Int) {
        val topLine = holder.getView(R.id.topLine)
        val tv_title = holder.getView(R.id.tv_title) as TextView
        val tv_transfer_name_phone = holder.getView(R.id.tv_transfer_name_phone) as TextView

        val order = item
        tv_title.text = "转单${(position + 1)} 被撤销"
        tv_transfer_name_phone.text = "${order.transferInfo?.fromRName} ${order.transferInfo?.fromRPhone}"

        topLine.visibility = if (position == 0) View.GONE else View.VISIBLE
    }

    private fun buildOrderList(): List<Any> {
        val list = ArrayList<Any>()

        newGroup.clear()
        resultGroup.clear()

        // Transfer Order
        val new_transfer = OrderListManager.getInstance().pool["new_transfer"]
        new_transfer?.apply {
            if (isNotEmpty()) {
                list.addAll(this)
            }
        }

        // Accept or reject order
        OrderListManager.getInstance().pool["new"]?.apply {
            if (isNotEmpty()) {
                newGroup.add("新订单 （共${this.size}单）")
                newGroup.addAll(this)
                if(acceptMenu == null){
                    acceptMenu = MenuBean()
                }
                acceptMenu!!.title = MenuTitle.ACCEPT
                newGroup.add(acceptMenu!!)
                list.addAll(newGroup)
            }
        }

        var hasResult = false
        // 被取消和被撤销的情况
        OrderListManager.getInstance().pool["cancel"]?.apply {
            if (isNotEmpty()) {
                resultGroup.add("取消单 （共${this.size}单）")
                resultGroup.addAll(this)
                hasResult = true
            }
        }

        // 改派單
        OrderListManager.getInstance().pool["recall"]?.apply {
            if (isNotEmpty()) {
                resultGroup.add("改派单 （共${this.size}单）")
                resultGroup.addAll(this)
                hasResult = true
            }
        }

        // 轉單失敗
        OrderListManager.getInstance().pool["transfer_failed"]?.apply {
            if (isNotEmpty()) {
                resultGroup.add("转单失败 （共${this.size}单）")
                this.forEach {
                    it.tag = "failed"
                }
                resultGroup.addAll(this)
                hasResult = true
            }
        }

        // 轉單成功
        OrderListManager.getInstance().pool["transfer_success"]?.apply {
            if (isNotEmpty()) {
                resultGroup.add("转单成功 （共${this.size}单）")
                this.forEach {
                    it.tag = "success"
                }
                resultGroup.addAll(this)
                hasResult = true
            }
        }

        if(hasResult){
            if(knownMenu == null){
                knownMenu = MenuBean()
            }
            knownMenu!!.title = MenuTitle.KNOWN
            resultGroup.add(knownMenu!!)
            list.addAll(resultGroup)
        }

        return list
    }


    override fun onDestroy() {
        OrderOperator.getInstance().removeListener(this)
        OrderListManager.getInstance().removeOrderListConfirmListener(this)
        if (willCancelOrderArray != null && willCancelOrderArray!!.isNotEmpty()) {
            for (item in willCancelOrderArray!!) {
                OrderListManager.getInstance().removeData(item)
            }
            willCancelOrderArray!!.clear()
        }

        PollingHelper.getInstance().cancelPolling(100)

        RequestManager.getInstance().cancel(javaClass.name)

        if(SFKnightApplication.stateAccessor.homeActivity == null){
            HomeActivity.start(this)
        }

        super.onDestroy()
    }

    override fun onConfirmOrderFail(t: Throwable?) {
    }

    override fun onConfirmOrderSuccess(model: MotherModel<String>) {
        if (TEXT.TRUE == model.data) {
            orderList.removeAll(newGroup)
        }
        if (orderList.isEmpty()) {
            finish()
        }
        adapter.notifyDataSetChanged()
    }

    override fun onKnowOrderFail(t: Throwable?) {
    }

    override fun onKnowOrderSuccess(model: MotherModel<String>) {
        if (TEXT.TRUE == model.data) {
            orderList.removeAll(resultGroup)
            adapter.notifyDataSetChanged()
            if (orderList.isEmpty()) {
                finish()
            }
        }
    }

    override fun onAcceptTransferFail(t: Throwable?) {
    }

    override fun onAcceptTransferSuccess(data: Order, model: MotherModel<String>?) {
        if (model != null && model.errno == 0 && TEXT.TRUE == model.data) {
            val removeObj = orderList.find {
                it is Order && it.order_id == data.order_id
            }
            if (removeObj != null) {
                orderList.remove(removeObj)
            }

            OrderListManager.getInstance().removeData(data)
            if (!OrderListManager.getInstance().hasConfirmContent()) {
                OrderListManager.getInstance().updateOrderList()
                finish()
            }
        } else if (model != null && model.errno == 120022) {
            if (willCancelOrderArray == null) {
                willCancelOrderArray = ArrayList<Order>()
            }
            willCancelOrderArray!!.add(data)
            data.tag = "cancel"
        }
        adapter.notifyDataSetChanged()
    }

    override fun onRefuseTransferFail(t: Throwable?) {
    }

    override fun onRefuseTransferSuccess(data: Order, model: MotherModel<String>?) {
        if (model != null && model.errno == 0 && TEXT.TRUE == model.data) {
            val removeObj = orderList.find {
                it is Order && it.order_id == data.order_id
            }
            if (removeObj != null) {
                orderList.remove(removeObj)
            }

            OrderListManager.getInstance().removeData(data)
            if (!OrderListManager.getInstance().hasConfirmContent()) {
                OrderListManager.getInstance().updateOrderList()
                finish()
            }
        } else if (model != null && model.errno == 120022) {
            if (willCancelOrderArray == null) {
                willCancelOrderArray = ArrayList<Order>()
            }
            willCancelOrderArray!!.add(data)
            data.tag = "cancel"
        }
        adapter.notifyDataSetChanged()
    }

    override fun onConfirmOrderLoad(ordernum: Int, orderPool: ConcurrentHashMap<String, MutableList<Order>>) {
        if (ordernum > 0) {
            orderList.clear()
            orderList.addAll(buildOrderList())
            adapter.setData(orderList)
        } else {
            finish()
        }
    }

    override fun onConfirmOrderLoadFail() {
    }

    private fun showCountdown(tv_time: TextView, endtime: Long) {
        if (endtime > 0) {
            tv_time.text = formatCountdown(endtime)
        }
    }

    private fun formatCountdown(endtime: Long): String {
        val currentServerTime = OrderTimeHelper.getCurrentServerTime()
        if (endtime > currentServerTime) {
            return "（${DateUtils.formatTime((endtime - currentServerTime) * 1000, timeFormat as DateFormat)}）"
        } else {
            return "（00:00）"
        }
    }

    private fun setupWindow() {
        val window = this.window
        if (window != null) {
            window.decorView.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = lp
            window.setGravity(Gravity.BOTTOM)
        }

        val mContentLayout = findViewById<LinearLayout>(ResourceIds.ViewIds.mContentLayout)
        val layoutParams = mContentLayout.layoutParams as RelativeLayout.LayoutParams
        layoutParams.height = (DisplayUtils.getScreenHeight(this) * 0.65f).toInt()
        mContentLayout.layoutParams = layoutParams
    }

    private fun bindOrderStatus(tvStatus: TextView, order: Order, builder: SpannableStringBuilder) {
        builder.clear()
        builder.clearSpans()
        val text = OrderTimeHelper.getOrderTimeDesc(order)
        if (text.contains("超")) {
            builder.append(text)
            if (orangeSpan == null) {
                orangeSpan = ForegroundColorSpan(resources.getColor(R.color.color_FF2D4B))
            }
            builder.setSpan(orangeSpan, 0, builder.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }else{
            builder.append(text)
        }
        tvStatus.text = builder
    }

    private object TEXT {
        const val TRUE = "true"
    }

    private object MenuTitle{
        const val ACCEPT = "接单"
        const val KNOWN = "知道了"
    }
}
