/*
 * Shows a pull-to-refresh list of grabbable orders loaded by GrabListTask and keeps it current
 * with a background poll that only checks for new order ids. refreshGrabList fills the shared
 * orders list through showOrders, records market type, search text and the poll interval, and
 * restarts polling under id 4 when that interval changes. fetchNewOrderIds compares polled ids
 * with the comma-separated string kept in default SharedPreferences under "grab_order_ids" and
 * toggles a new-order tip. Grab events from EventBus remove rows locally, and the in-progress
 * count comes from OrderListManager callbacks registered between onStart and onStop. onDestroy
 * cancels this screen's requests and poll, and unregisters location upload only if onCreate
 * registered it.
 */
package com.solrodor.knight.order.ui.activity

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.EmptyWrapperAdapter
import com.solrodor.commonui.widget.recyclerview.HeaderFooterAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.LocationUploadManager
import com.solrodor.knight.managers.OrderListManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.task.GrabListTask
import com.solrodor.knight.order.widget.OrderGrabCardView
import com.solrodor.knight.rxservices.ChangeWorkStatusParam
import com.solrodor.knight.rxservices.ChangeWorkStatusTask
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.util.ThrottledPolling
import com.solrodor.polling.PollingHelper
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.activity_order_market.*
import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the refresh listener for its own list and as an unfinished-order listener of
 * OrderListManager, which supplies the in-progress count.
 */
class OrderMarketActivity : BaseActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener, OrderListManager.OrderListUnfinishListener {

    companion object {
        /**
         * The "orderNum" extra is the in-progress count shown in the title until OrderListManager
         * reports a new one.
         */
        fun start(activity: Activity, orderNum: Int) {
            val intent = Intent(activity, OrderMarketActivity::class.java)
            intent.putExtra("orderNum", orderNum)
            activity.startActivity(intent)
        }
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    private lateinit var titleWrapper: RelativeLayout
    private lateinit var recyclerview: PullToRefreshRecyclerView
    private lateinit var dealCountView: TextView
    private lateinit var backView: View

    /**
     * Handed to the adapter by reference in onCreate, so showOrders changes it in place and then
     * notifies headerFooterAdapter instead of replacing it.
     */
    private val orders: ArrayList<Order> = arrayListOf()
    private lateinit var headerFooterAdapter: HeaderFooterAdapter
    private lateinit var emptyView: View
    /**
     * Starts at creation time, so taps on the refresh button within three seconds of opening only
     * animate; the first load comes from onCreate.
     */
    private var lastRefreshTime = System.currentTimeMillis()

    /**
     * Empty until the first successful load; after that, a different market type from the server
     * opens the schedule-change dialog instead of updating the list.
     */
    private var marketType = ""

    /**
     * 抓单列表，用这个标识控制用户的操作
     */
    private var canEnterDetail: Boolean = false

    /**
     * Poll interval in seconds; 0 means polling has not been started.
     */
    private var refreshInterval: Long = 0

    /**
     * True only when this activity did the registration, so onDestroy unregisters only what it
     * registered.
     */
    private var registedLocationUpload = false


    /**
     * Reloads without the loading dialog, since the list shows its own refresh indicator.
     */
    override fun onRefresh(refresh: PullToRefreshListener?) {
        refreshGrabList(false)
    }

    /**
     * Stays empty because loading more is turned off in onCreate.
     */
    override fun onLoadMore(loadMore: PullToRefreshListener?) {

    }

    /**
     * A result for request code 2001 whose isRefresh extra is true makes OrderListManager reload
     * its order list; other codes and a null intent are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            2001 -> {
                data?.let {
                    if(it.getBooleanExtra("isRefresh", false)){
                        OrderListManager.getInstance().updateOrderList()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        SFKnightApplication.setForeground(false)
        //轨迹采集
        if (!LocationUploadManager.getInstance().isRegisted) {
            registedLocationUpload = true
            LocationUploadManager.getInstance().registerUploadPosition()
        }
        super.onCreate(savedInstanceState)

        preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        orderIds = preferences.getString("grab_order_ids", "")

        this.setContentView(R.layout.activity_order_market)
        titleWrapper = findViewById(R.id.rl_title_wrapper)
        recyclerview = findViewById(R.id.recyclerview)
        dealCountView = findViewById(R.id.tv_deal_count)
        backView = findViewById(R.id.iv_back)
        searchIcon = findViewById(R.id.iv_icon_search)

        // Moves the title bar below the status bar on KitKat and later, where
        // isStatusBarTranslucent lets content draw under it.
        var layoutParams = titleWrapper.layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(this)
        } else {
            layoutParams.topMargin = 0
        }
        titleWrapper.layoutParams = layoutParams
        backView.setOnClickListener {
            finish()
        }
        dealCountView.setOnClickListener {
            finish()
        }

        val context: Context = this

        // Cards after the first overlap the previous one by 6dp through a negative top margin,
        // while the first gets a 2dp gap. Each card is bound with the current marketType and
        // canEnterDetail, so both must be set before showOrders notifies.
        var adapter = object : BaseListAdapter<Order>(context, R.layout.item_order_grab_view) {
            override fun bindItem(viewHolder: CommonViewHolder, data: Order, totalSize: Int, position: Int) {
                val itemLayoutParams = viewHolder.itemView.layoutParams
                if (itemLayoutParams is RecyclerView.LayoutParams) {
                    itemLayoutParams.topMargin = if (position > 0) {-DensityUtils.dp2px(this@OrderMarketActivity, 6f)} else {DensityUtils.dp2px(this@OrderMarketActivity, 2f)}
                    viewHolder.itemView.layoutParams = itemLayoutParams
                }
                if (viewHolder.itemView is OrderGrabCardView) {
                    (viewHolder.itemView as OrderGrabCardView).bindOrder(data, marketType, autoRefresh = canEnterDetail)
                }
            }
        }
        adapter.setData(orders)

        emptyView = View.inflate(context, R.layout.view_empty, null)
        emptyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The list adapter is wrapped to show emptyView when orders is empty, then wrapped for
        // headers and footers; notifications and removals go through the outer
        // headerFooterAdapter.
        var wrapperAdapter = EmptyWrapperAdapter<Order>(adapter, emptyView)
        headerFooterAdapter = HeaderFooterAdapter(context, wrapperAdapter)
        recyclerview.setAdapter(headerFooterAdapter)
        recyclerview.setAllowLoad(false)
        recyclerview.setAllowRefresh(true)

        // Retry reloads with the loading dialog.
        recyclerview.getPullableRecyclerView().setDefaultRetryClickListener(View.OnClickListener {
            refreshGrabList(true)
        })

        updateWorkingView()


        // Sends work status 1 and keeps the loading dialog up until goOnDuty gets a reply.
        tvWorking.setOnClickListener {
            showLoading()
            goOnDuty(1)
        }

        // The spin and hiding the tip happen on every tap, but a fetch runs only when at least
        // 3000 ms passed since lastRefreshTime; a second tap 2 s after a fetch only animates.
        llRefresh.setOnClickListener {
            tvNewOrderTip.visibility = View.GONE
            playRefreshAnimation()
            if (System.currentTimeMillis() - lastRefreshTime >= 3 * 1000) {
                refreshGrabList(false)
                lastRefreshTime = System.currentTimeMillis()
            }
        }

        recyclerview.setOnRefreshListener(this)
        // Falls back to 0 when the extra is absent.
        val orderNum = intent.getIntExtra("orderNum", 0)
        dealCountView.text = "进行中" + orderNum + "单"

        searchIcon.setOnClickListener {
            // Passes the search text from the last successful load, or null before one.
            OrderMarketSearchActivity.launch(this, searchText)
        }

        refreshGrabList(true)
    }

    /**
     * Only errno 0 counts as success: the cached rider info is marked on duty, rider info is
     * refreshed and the view swaps to the refresh control. A null reply or another errno only
     * hides the loading dialog.
     */
    private fun goOnDuty(i: Int) {
        ChangeWorkStatusTask.submitData(ChangeWorkStatusParam(i.toString())) { riderInfoModel ->
            hideLoading()
            if (riderInfoModel?.errno == 0) {
                ToastManager.getInstance().showIconToast(R.drawable.icon_toast_success, "上岗成功")
                var riderInfo = RiderManager.getInstance().riderInfoModel
                if (riderInfo != null) {
                    riderInfo.work_status = 1
                }
                RiderManager.getInstance().updateRiderInfo()
                updateWorkingView()
            }

        }
    }

    /**
     * Cancels requests tagged with this class name and poll id 4, the same id startPolling uses,
     * so neither runs after the screen is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        SFKnightApplication.setForeground(true)
        if (registedLocationUpload) {
            registedLocationUpload = false
            LocationUploadManager.getInstance().unRegisterUploadPosition()
        }
        RequestManager.getInstance().cancelRequests(javaClass.name)
        PollingHelper.getInstance().cancelPolling(4)
    }

    override fun isStatusBarTranslucent(): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
        // Registered only while started, so count updates arrive only between onStart and onStop.
        OrderListManager.getInstance().addOrderListUnfinishListener(this)
    }

    override fun onStop() {
        OrderListManager.getInstance().removeOrderListUnfinishListener(this)
        super.onStop()
    }

    /**
     * Cancels any poll under id 4 first, so an interval change replaces the running poll instead
     * of adding a second one; delay is in milliseconds.
     */
    private fun startPolling(delay: Long) {

        PollingHelper.getInstance().cancelPolling(4)
        PollingHelper.getInstance().startPollingWithDelay(4, "", object : ThrottledPolling(delay) {
            override fun polling(pollingID: Int, action: String, timeMillis: Long) {
                //发请求，获取有没有新单
                fetchNewOrderIds()
            }
        }, 0, delay)

    }

    /**
     * The search icon shows only when orders is non-empty and marketType equals the string form of
     * MarketType.Accept's value.
     */
    private fun showOrders(list: List<Order>) {
        orders.clear()
        orders.addAll(list)
        headerFooterAdapter.notifyDataSetChanged()
        recyclerview.getPullableRecyclerView().setLoadState(1)
        searchIcon.visibility = if (orders.isNotEmpty() and (marketType == MarketType.Accept.value.toString())) View.VISIBLE else View.GONE
    }

    /**
     * Collects matching positions, removes those rows through headerFooterAdapter, then asks
     * OrderListManager to reload its order list.
     */
    private fun removeOrderById(orderId: String) {
        for (position in (orders.indices).filter { orders[it].order_id == orderId }) {
            headerFooterAdapter.removeAt(position)
        }
        OrderListManager.getInstance().updateOrderList()
    }

    private lateinit var preferences: SharedPreferences
    private var searchText: String? = null
    private lateinit var orderIds: String

    private lateinit var searchIcon: ImageView

    /**
     * An OrderGrab event carries the grabbed order id in message; other types and a null message
     * are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: AppEvent?) {
        if (event != null) {
            if (event.type === AppEvent.EventType.OrderGrab) {
                event.message?.let {
                    removeOrderById(it)
                }
            }
        }
    }


    /**
     * Queries with "1" and uses the full grab_list, while fetchNewOrderIds queries with "2" and
     * reads only order_ids.
     */
    private fun refreshGrabList(showLoading: Boolean) {
        if (showLoading) {
            showLoading()
        }
        GrabListTask.query("1") { model ->
            hideLoading()
            // Ends the pull-to-refresh indicator whatever the outcome.
            recyclerview.setRefreshState(5)
            if (model == null) {
                llRefresh
                recyclerview.getPullableRecyclerView().setLoadState(2)
                return@query
            }
            val newOrderIds = model.data?.order_ids
            // A null or empty id string leaves the stored one as it was.
            if (newOrderIds != null && newOrderIds.isNotEmpty()) {
                orderIds = newOrderIds
                preferences.edit().putString("grab_order_ids", newOrderIds).apply()
            }

            llRefresh
            tvNewOrderTip.visibility = View.GONE
            if (model.errno == 0) {
                val grabResult = model.data
                if (grabResult != null) {
                    canEnterDetail = (grabResult.can_enter_detail == "1")
                    searchText = grabResult.search_text

                    var newMarketType = marketType
                    grabResult.market_type?.let {
                        newMarketType = it
                    }

                    // On the first load marketType is empty, so the server value is taken
                    // directly. Later, a different value leaves the list untouched until the
                    // dialog adopts it and reloads.
                    if (!TextUtils.isEmpty(marketType) && marketType != newMarketType) {

                        showNewOrderDialog(newMarketType)

                    } else {

                        marketType = grabResult.market_type ?: ""
                        grabResult.grab_list?.let {
                            showOrders(it)
                        }

                    }
                    var oldRefreshInterval = refreshInterval
                    // Polling starts on the first load and restarts when the server's interval
                    // differs; null or 0 falls back to 30 s, and a time_interval of 15 gives a
                    // 15000 ms poll.
                    if (refreshInterval == 0L || oldRefreshInterval != grabResult.time_interval) {
                        refreshInterval = if (grabResult.time_interval == null || grabResult.time_interval == 0L) 30 else grabResult.time_interval!!.toLong()
                        //开启轮询
                        startPolling(refreshInterval * 1000)
                    }
                }

            } else {
                // Besides the toast, the list switches to its error state, which offers the retry
                // button.
                recyclerview.getPullableRecyclerView().setLoadState(2)
                ToastManager.getInstance().showToast(model.errmsg)
            }
        }
    }

    private fun showNewOrderDialog(newMarketType: String) {
        // Sets marketType before reloading, so the next response passes the market check in
        // refreshGrabList.
        DialogHelper.showSingleButtonDialog(this, "您的排班发生变更，请在【我的排班】中查看", getString(R.string.i_know), R.color.color_E7091D) { dialog, which ->
            dialog.dismiss()
            marketType = newMarketType
            refreshGrabList(true)
        }.show()
    }

    private fun updateWorkingView() {
        // Any rider state other than 1 shows the on-duty button in place of the refresh control.
        if (RiderManager.getInstance().riderState != 1) {
            llRefresh.visibility = View.GONE
            tvWorking.visibility = View.VISIBLE
        } else {
            tvWorking.visibility = View.GONE
            llRefresh.visibility = View.VISIBLE
        }
    }


    private fun playRefreshAnimation() {
        // One full turn in 800 ms at constant speed.
        val animation = ObjectAnimator.ofFloat(ivRefresh, "rotation", 0f, 360f)
        animation.duration = 800
        animation.interpolator = LinearInterpolator()
        animation.start()
    }

    private fun fetchNewOrderIds() {

        // A null reply or missing order_ids changes nothing.
        GrabListTask.query("2") { model ->

            val newOrderIds = model?.data?.order_ids
            if (newOrderIds != null) {
                // Reads the previous string back before overwriting it, so each poll compares
                // against what the last full load or poll stored.
                orderIds = preferences.getString("grab_order_ids", "")
                preferences.edit().putString("grab_order_ids", newOrderIds).apply()
                val newOrderIdList = newOrderIds.split(",")
                // The tip shows when any polled id is not one of the ids in the previous
                // comma-separated string. It stays hidden when every id was already there. For
                // example, stored "a,b" and polled "b,c" shows it.
                val oldOrderIdList = orderIds.split(",")
                tvNewOrderTip.visibility = if (newOrderIdList.any { newOrderId -> newOrderId.isNotEmpty() && newOrderId !in oldOrderIdList }) View.VISIBLE else View.GONE

            }

        }
    }

    /**
     * A failed load leaves the shown count unchanged.
     */
    override fun onUnfinishOrderLoadFail() {

    }

    /**
     * Replaces the count passed in through start with the latest from OrderListManager.
     */
    override fun onUnfinishOrderLoad(wrapperLst: List<Any>, ordernum: Int) {
        dealCountView.text = "进行中" + ordernum + "单"
    }

}
