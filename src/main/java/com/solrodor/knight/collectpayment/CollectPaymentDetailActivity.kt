/*
 * Shows a paged list of credit-limit records loaded through CreditlistTask. Pull to refresh asks
 * for page 1 and replaces the list, while load more asks for the next page and appends to it. Both
 * request callbacks change the shared items list, call notifyDataSetChanged and then end the
 * refresh or load state. The first refresh starts on its own after a short timer. A retryable
 * error overlay appears only when a request fails and the list is still empty.
 */
package com.solrodor.knight.collectpayment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.EmptyWrapperAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.models.CollectPaymentDetailItemModel
import com.solrodor.knight.models.CreditListModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.rxservices.CreditlistTask
import com.solrodor.knight.util.OrderTimeHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Registers itself as the refresh listener in initData, so the recycler view's pull and load
 * gestures reach onRefresh and onLoadMore.
 */
class CollectPaymentDetailActivity : BaseTitleActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener {


    lateinit var recyclerview: PullToRefreshRecyclerView
    lateinit var inneradapter: BaseListAdapter<CollectPaymentDetailItemModel>
    /**
     * The last page requested: refresh sets it to 1, load more raises it first, and a failed load
     * lowers it again so the next attempt asks for the same page.
     */
    private var pageNo = 1
    private val pageSize = 20

    override fun getLayoutId(): Int = R.layout.activity_collectpaymentdetail

    override fun createPresenter(): LifecycleCallback? = null

    /**
     * This is the list passed to setData in initData; both request callbacks change this same list
     * in place rather than handing the adapter a new one.
     */
    val items = ArrayList<CollectPaymentDetailItemModel>()

    override fun initData() {
        titleView.setTitle("额度明细")
        recyclerview = findViewById(R.id.recyclerview)
        val listAdapter = object : BaseListAdapter<CollectPaymentDetailItemModel>(this@CollectPaymentDetailActivity, R.layout.item_collectdetail) {

            override fun bindItem(viewHolder: CommonViewHolder, data: CollectPaymentDetailItemModel, position: Int, type: Int) {
                val tv_money = viewHolder.findView<TextView>(R.id.tv_money)
                val tv_time = viewHolder.findView<TextView>(R.id.tv_time)
                val tv_order_id = viewHolder.findView<TextView>(R.id.tv_order_id)
                val tv_tradeamount = viewHolder.findView<TextView>(R.id.tv_tradeamount)
                val tv_tradestatus = viewHolder.findView<TextView>(R.id.tv_tradestatus)
                val iv_arrow = viewHolder.findView<ImageView>(R.id.iv_arrow)
                tv_money.text = data.trade_type
                // The time starts hidden on every bind and is shown only when trade_time parses as
                // a Long, because reused rows keep the visibility they had before.
                tv_time.visibility = View.INVISIBLE


                data.trade_time?.let {
                    it.toLongOrNull()?.let {
                        val time = OrderTimeHelper.getCurrentServerTime()
                        // Formatting server time to a date and parsing it back drops the hours, so
                        // systemTime becomes local midnight of the current day, in seconds.
                        val curDate = SimpleDateFormat("yyyy-MM-dd").format(Date(time * 1000))
                        val templateDate = SimpleDateFormat("yyyy-MM-dd").parse(curDate)
                        val acceptTime = it
                        val systemTime = templateDate.time / 1000
                        // With midnight T, a trade at or after T shows today plus HH:mm; a trade
                        // at T−3600 differs by 3600, under 86400, so it shows yesterday; a trade
                        // at T−90000 shows the full date.
                        val tradeTimeTv = when {
                            acceptTime - systemTime >= 0 -> "今天 ${SimpleDateFormat("HH:mm").format(Date(it * 1000))}"
                            (systemTime - acceptTime > 0) && (systemTime - acceptTime < 24 * 3600) -> "昨天 ${SimpleDateFormat("HH:mm").format(Date(it * 1000))}"
                            else -> SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(it * 1000))
                        }
                        tv_time.text = tradeTimeTv
                        tv_time.visibility = View.VISIBLE
                    }
                }

                // Order id and arrow are reset to hidden and shown only for a non-empty order_id,
                // so a reused row never keeps them from an earlier item.
                tv_order_id.visibility = View.GONE

                iv_arrow.visibility = View.INVISIBLE

                if (!data.order_id.isNullOrEmpty()){
                    tv_order_id.visibility = View.VISIBLE
                    iv_arrow.visibility = View.VISIBLE
                }
                tv_order_id.text = "订单号：${data.order_id}"

                tv_tradeamount.text = data.trade_amount
                tv_tradestatus.visibility = View.VISIBLE
                // Status "3" shows grey processing text and "4" shows red restore-failed text; any
                // other value hides the status view and clears its text.
                val tradestatus = when (data.trade_status) {
                    "3" -> {
                        tv_tradestatus.setTextColor(tv_tradestatus.resources.getColor(R.color.color_999999))
                        "处理中"
                    }
                    "4" -> {
                        tv_tradestatus.setTextColor(tv_tradestatus.resources.getColor(R.color.color_e7091d))
                        "额度恢复失败"
                    }
                    else -> {
                        tv_tradestatus.visibility = View.GONE
                        ""
                    }
                }
                tv_tradestatus.text = tradestatus

                // Rows without a non-empty order_id still get a listener, but clicking them does
                // nothing.
                viewHolder.itemView.setOnClickListener {
                    data.order_id?.let { orderId ->
                        if (orderId.isNotEmpty()) {
                            NewOrderDetailActivity.Launcher.start(this@CollectPaymentDetailActivity, orderId, "0")
                        }
                    }
                }

            }
        }

        listAdapter.setData(items)
        inneradapter = listAdapter

        // The inflated empty view fills the list area and goes to EmptyWrapperAdapter together
        // with the inner adapter.
        val emptyView = View.inflate(this@CollectPaymentDetailActivity, R.layout.view_empty_creditlist, null)
        emptyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        recyclerview.setAdapter(EmptyWrapperAdapter(inneradapter, emptyView))
        recyclerview.setAllowRefresh(true)
        recyclerview.setAllowLoad(true)
        recyclerview.setOnRefreshListener(this)



        // 延迟300毫秒后自动触发首次刷新
        Observable.timer(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1<Long> {
                    // Runs on the main thread because of observeOn, since views must be touched
                    // only there.
                    recyclerview.startRefresh()
                })


    }

    /**
     * A refresh always restarts paging at page 1, whatever load more had reached.
     */
    override fun onRefresh(listener: PullToRefreshListener?) {
        pageNo = 1
        val task = CreditlistTask(pageNo, pageSize)
        RequestManager.getInstance().request(task)
                .subscribe(object : KnightOnSubscriberListener<CreditListModel>() {

                    override fun onsuccess(model: MotherModel<CreditListModel>?) {
                        // A null model or null data becomes an empty list, so a successful refresh
                        // with no data clears every row.
                        val credit_list = model?.data?.credit_list ?: ArrayList<CollectPaymentDetailItemModel>()
                        items.clear()
                        items.addAll(credit_list)
                        recyclerview.adapter.notifyDataSetChanged()
                        recyclerview.finishRefresh(5)
                    }

                    // On failure the rows already shown stay; the overlay appears only with
                    // nothing to show, and its retry button hides it and starts a new refresh.
                    override fun onfailure(t: Throwable?) {
                        if (items.isEmpty()) {
                            showError(R.drawable.icon_empty_failed, "网络连接失败，请重新加载", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    hideError()
                                    recyclerview.startRefresh()
                                }
                            })
                        }
                        recyclerview.finishRefresh(5)
                    }
                })
    }

    /**
     * pageNo is raised before the request is sent, so the task asks for the page after the last
     * one loaded.
     */
    override fun onLoadMore(listener: PullToRefreshListener?) {
        pageNo++
        val task = CreditlistTask(pageNo, pageSize)

        RequestManager.getInstance().request(task)
                .subscribe(object : KnightOnSubscriberListener<CreditListModel>() {
                    override fun onsuccess(model: MotherModel<CreditListModel>?) {

                        val credit_list = model?.data?.credit_list ?: ArrayList<CollectPaymentDetailItemModel>()
                        // Appends without clearing, so rows from earlier pages stay above the new
                        // ones.
                        items?.addAll(credit_list)
                        recyclerview.adapter.notifyDataSetChanged()
                        recyclerview.finishLoadMore(5)
                    }

                    override fun onfailure(t: Throwable?) {
                        // Undoes the raise made in onLoadMore, so a retry asks for the same page
                        // rather than skipping it.
                        pageNo--
                        if (items.isEmpty()) {
                            showError(R.drawable.icon_empty_failed, "网络连接失败，请重新加载", object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    hideError()
                                    recyclerview.startRefresh()
                                }
                            })
                        }
                        recyclerview.finishLoadMore(5)


                    }
                })
    }


    companion object {
        /**
         * Opens this screen from the given activity; the intent carries no extras.
         */
        fun start(mContext: Activity) {
            val intent = Intent(mContext, CollectPaymentDetailActivity::class.java)
            mContext.startActivity(intent)

        }

    }
}
