/*
 * Shows a paged list of deposit recharges and withdrawals in a pull-to-refresh list, drawn by a
 * multi-type adapter that has an empty-state row. initData builds the adapter, creates one
 * reusable request task and listener, then fetches page 1. Pull-down resets pageIndex to 1 and
 * pull-up increments it, and both go through loadData. pageIndex is the shared state that tells
 * the success callback whether to replace the list or append to it, and the failure callback rolls
 * it back. Requests are tagged with the class name so onDestroy can cancel them.
 */
package com.solrodor.knight.deposit.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.deposit.task.GetDepositDetailListTask
import com.solrodor.knight.models.DepositData
import com.solrodor.knight.models.DepositListModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.OrderTimeHelper
import kotlinx.android.synthetic.main.activity_deposit_list_layout.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

class DepositListActivity : BaseTitleActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener {
    override fun getLayoutId(): Int = R.layout.activity_deposit_list_layout

    override fun createPresenter(): LifecycleCallback? = null

    private lateinit var mAdapter: MultiTypeAdapter<Any>
    /**
     * Amounts arrive in cents and are divided by 100 before formatting, and the optional digits
     * drop trailing zeros: 12345 becomes "123.45" and 1200 becomes "12".
     */
    private val amountFormat = DecimalFormat("#######.##")

    private lateinit var mTask: GetDepositDetailListTask
    private lateinit var mListener: KnightOnSubscriberListener<DepositListModel>

    /**
     * Page 1 means the list is replaced, and any higher page means rows are appended.
     */
    private var pageIndex = 1


    /**
     * Holds every row shown after a page-1 load, including the placeholder object used for the
     * empty state.
     */
    private val detailList = mutableListOf<Any>()
    /**
     * Holds only the rows of the latest non-first page, so addData receives just the new page.
     */
    private val appendList = mutableListOf<Any>()


    /**
     * Order matters: mAdapter is lateinit and must be built before setAdapter, and mTask and
     * mListener must exist before loadData runs.
     */
    override fun initData() {
        titleView.setTitle("保证金明细")
        initLayout()
        mPullToRefreshLayout.setAdapter(mAdapter)
        mPullToRefreshLayout.setOnRefreshListener(this)
        showAddWorkError()
        pageIndex = 1
        loadData(true)
    }

    private fun loadData(isShowDialog: Boolean) {
        // The same task object is reused for every request, so these params are overwritten on
        // each call.
        mTask.formParams["page_index"] = pageIndex.toString()
        mTask.formParams["per_page"] = "20"
        // Only the first load and the retry from the error view show a dialog and set a context;
        // refresh and load-more rely on the list's own indicators.
        mListener.setShowLoading(isShowDialog)
        if (isShowDialog) {
            mListener.context = this
        }
        RequestManager.getInstance().execute(mTask).onResult(mListener)
    }

    private fun initLayout() {
        mAdapter = object : MultiTypeAdapter<Any>(this, LayoutResolver()) {
            override fun bindItem(viewHolder: CommonViewHolder, data: Any, type: Int, position: Int) {
                when (type) {
                    // Type 0 is the empty placeholder, which typeOf returns for any
                    // non-DepositData row, such as the Any() added when page 1 is empty.
                    0-> {
                        val imgEmptyView: ImageView = viewHolder.findView(R.id.img_empty) as ImageView
                        val emptyTv: TextView = viewHolder.findView(R.id.tv_empty)as TextView
                        imgEmptyView.setImageResource(R.drawable.icon_empty_income)
                        emptyTv.text = "暂无明细"
                    }

                    else-> {
                        val name: TextView = viewHolder.findView(R.id.item_deposit_list_name_tv)  as TextView
                        val price: TextView = viewHolder.findView(R.id.item_deposit_list_price_tv)  as TextView
                        val state: TextView = viewHolder.findView(R.id.item_deposit_list_state_tv)  as TextView
                        val time: TextView = viewHolder.findView(R.id.item_deposit_list_time_tv)  as TextView
                        if(data is DepositData){
                            // Type "1" is treated as recharge and every other value as withdrawal.
                            name.text = if (data.type == "1") "充值" else "提现"
                            val money = data.amount
                            // Failed trades (status 2) show no sign, and others get "+" for
                            // recharge or "-" otherwise, so amount 5000 of type "2" shows "-50".
                            price.text = if (data.trade_status == 2) {
                                //交易失败
                                "${amountFormat.format(money / 100.0)}"
                            } else {
                                "${when (data.type) {
                                    "1" -> "+"
                                    else -> "-"
                                }}${amountFormat.format(money / 100.0)}"
                            }

                            // trade_time is read as epoch seconds, and a non-numeric value leaves
                            // the time text untouched.
                            val tradeTime = data.trade_time.toLongOrNull()
                            tradeTime?.let { tt ->
                                val currentServerTime = OrderTimeHelper.getCurrentServerTime()
                                // Server time in seconds is formatted to a date only and parsed
                                // back, which gives today's midnight in the device time zone, in
                                // milliseconds.
                                val curDate = SimpleDateFormat("yyyy-MM-dd").format(Date(currentServerTime * 1000))
                                val currentTime = SimpleDateFormat("yyyy-MM-dd").parse(curDate).time

                                // Seconds from the trade to today's midnight: a value of 0 or less
                                // means today, 3600 means 23:00 yesterday, and 86400 or more falls
                                // to the full date.
                                val time_cha = currentTime / 1000 - tt
                                val tradeTimeTxt = when {
                                //今天的订单 显示时分
                                    time_cha <= 0 -> "今天 " + SimpleDateFormat("HH:mm").format(Date(tt * 1000))

                                //昨天的订单
                                    time_cha > 0 && time_cha < 60 * 60 * 24  ->
                                        "昨天 " + SimpleDateFormat("HH:mm").format(Date(tt * 1000))

                                //往期
                                    else -> SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(tt * 1000))
                                }
                                time.text = tradeTimeTxt
                            }

                            // Status 1 is grey and status 2 is red with a type-specific failure
                            // text; other statuses set no text or colour here.
                            when (data.trade_status) {
                                1 -> {
                                    state.text = "处理中"
                                    state.setTextColor(resources.getColor(R.color.color_999999))
                                }

                                2 -> {
                                    state.text = when (data.type) {
                                        "1" -> "充值失败"
                                        else -> "提现失败"
                                    }
                                    state.setTextColor(resources.getColor(R.color.color_E7091D))
                                }
                            }


                            // Status 3 hides the state label entirely.
                            state.visibility = when(data.trade_status){
                                3 -> View.GONE
                                else -> View.VISIBLE
                            }
                        }
                    }
                }
            }
        }
    }

    private class LayoutResolver : ViewTypeResolver<Any> {
        /**
         * Maps a view-type index from typeOf to its layout, so 0 selects the empty layout and 1
         * the deposit item.
         */
        override fun typeAt(index: Int): Int {
            return when (index) {
                0 -> R.layout.base_empty_layout
                else -> R.layout.item_deposit_list_layout
            }
        }

        override fun typeOf(index: Int, data: Any): Int {
            return when (data) {
                is DepositData -> 1
                else -> 0
            }
        }
    }

    /**
     * 初始化请求任务和回调
     */
    private fun showAddWorkError() {
        // The tag set here is what onDestroy cancels by.
        mTask = GetDepositDetailListTask()
        mTask.setTAG(this::class.java.name)
        mListener = object : KnightOnSubscriberListener<DepositListModel>() {
            override fun onsuccess(model: MotherModel<DepositListModel>?) {
                // Both indicators are completed because the listener cannot tell whether refresh
                // or load-more started the request.
                mPullToRefreshLayout?.onRefreshComplete(5)
                mPullToRefreshLayout?.onLoadMoreComplete(5)
                hideError()
                appendList.clear()
                // A page-1 response clears the old rows even if the server returns none.
                if (pageIndex == 1){
                    detailList.clear()
                }
                model?.run {
                    data?.run {
                        //服务器返回列表长度
                        if (this.detaillist.isNotEmpty()) {
                            if (pageIndex == 1) {
                                detailList.addAll(this.detaillist)
                            } else {
                                appendList.addAll(this.detaillist)
                            }
                        }
                    }
                }
                if (pageIndex == 1){
                    // An empty first page gets one placeholder object, so the adapter shows the
                    // empty layout instead of a blank list.
                    if(detailList.isEmpty())
                        detailList.add(Any())
                    mAdapter.setData(detailList)
                }else mAdapter.addData(appendList)
            }

            override fun onfailure(error: Throwable?) {
                // Only a failed first page replaces the screen with the error view, whose click
                // reloads page 1 with a dialog.
                if (pageIndex == 1) {
                    showError(R.drawable.icon_empty_failed, "", View.OnClickListener {
                        pageIndex = 1
                        loadData(true)
                    })
                }
                // Undoes the increment from onLoadMore so the next pull retries the same page, and
                // a page-1 failure goes 1 to 0 and is clamped back to 1.
                pageIndex--
                if (pageIndex <= 0) {
                    pageIndex = 1
                }
                mPullToRefreshLayout?.onRefreshComplete(5)
                mPullToRefreshLayout?.onLoadMoreComplete(5)
            }
        }

    }


    override fun onRefresh(mgr: PullToRefreshListener?) {
        // Refresh goes back to page 1, so the success handler replaces the whole list.
        pageIndex = 1
        loadData(false)
    }

    override fun onLoadMore(mgr: PullToRefreshListener?) {
        //上啦加载
        pageIndex++
        loadData(false)
    }

    companion object launcher{
        /**
         * Opens the screen with a plain intent that carries no extras.
         */
        fun start(context: Context){
            val intent = Intent(context, DepositListActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending requests tagged with this class name, so callbacks do not reach the
        // destroyed screen's views.
        RequestManager.getInstance().cancel(this::class.java.name)
    }
}
