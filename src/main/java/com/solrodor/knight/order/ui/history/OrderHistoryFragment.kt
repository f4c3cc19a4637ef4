/*
 * Shows one list of order history, taken from the model held by the host OrderHistoryActivity, and
 * picks that list by the action of the MenuBean passed in the arguments. newInstance stores the
 * menu, and onCreate reads it back. onViewCreated builds the adapter and gives it to the
 * pull-to-refresh layout. loadOrders runs on resume or when the page becomes visible, but only
 * between onActivityCreated and onDestroyView. updateItems turns the chosen list into rows
 * (orders, an end marker, or one placeholder when there is nothing to show), and bindItem fills
 * each row by the type ItemTypeFactory gives it.
 */
package com.solrodor.knight.order.ui.history

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.knight.R
import com.solrodor.knight.bean.EndBean
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.models.OrderHistoryModel
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.order.ui.activity.OrderHistoryActivity
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.util.DateUtils
import kotlinx.android.synthetic.main.fragment_order_history_layout.*
import java.text.SimpleDateFormat

class OrderHistoryFragment : Fragment() {
    private var menu: MenuBean? = null
    /**
     * Set true in onActivityCreated and false in onDestroyView, so refreshIfVisible loads nothing
     * while no view exists.
     */
    private var isCreated = false

    companion object Factory {
        /**
         * The menu is stored under the key "menu", which onCreate reads back; a fragment built
         * without this factory has no menu, and loadOrders returns at once.
         */
        fun newInstance(menuBean: MenuBean): OrderHistoryFragment {
            val rst = OrderHistoryFragment()
            val bundle = Bundle()
            bundle.putSerializable("menu", menuBean)
            rst.arguments = bundle
            return rst
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        isCreated = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The value is cast only when it is present; otherwise menu stays null.
        if (arguments != null && arguments!!.getSerializable("menu") != null) {
            menu = arguments!!.getSerializable("menu") as MenuBean
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_order_history_layout, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        isCreated = false
    }

    override fun onResume() {
        super.onResume()
        refreshIfVisible()
    }

    /**
     * This can be called before onActivityCreated; the isCreated check in refreshIfVisible turns
     * such early calls into no-ops.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (userVisibleHint) {
            refreshIfVisible()
        } else {
            onHidden()
        }
    }

    /**
     * Both a created view and actual visibility are needed, so the resume path and the
     * visibility-hint path share this one gate.
     */
    private fun refreshIfVisible() {
        if (!isCreated) return
        if (!isVisible) return

        loadOrders()
    }

    private fun onHidden() {

    }

    /**
     * One formatter serves every bound row and shows hours and minutes only.
     */
    @SuppressLint("SimpleDateFormat")
    private val timeFormat = SimpleDateFormat("HH:mm")

    /**
     * One builder is reused for every row, so bindItem clears both its text and its spans first;
     * otherwise the previous row's text and highlight would carry over.
     */
    private val textBuilder = SpannableStringBuilder()

    /**
     * This single span instance is attached again on each completed row that needs the highlight.
     */
    private val highlightSpan = ForegroundColorSpan(Color.parseColor("#E7091D"))

    private var adapter: MultiTypeAdapter<Any>? = null
    private fun setupAdapter() {
        adapter = object : MultiTypeAdapter<Any>(context, ItemTypeFactory()) {
            override fun bindItem(viewHolder: CommonViewHolder, data: Any, viewType: Int, position: Int) {
                // view types: 0 empty placeholder, 1 order item, 2 end marker
                when (viewType) {
                    1 -> {
                        val orderBean = data as OrderHistoryModel.Data
                        viewHolder.findView<TextView>(R.id.item_order_history_time_text).apply {
                            textBuilder.apply {
                                clear()
                                clearSpans()
                                // Status codes are compared as strings; a status that matches none
                                // of the three branches leaves this TextView untouched.
                                when (orderBean.order_status) {
                                    OrderStatus.CANCEL.code.toString() -> {
                                        // The model's times are multiplied by 1000 before
                                        // formatting; for example, 1,700,000,000 becomes
                                        // 1,700,000,000,000.
                                        append(DateUtils.formatTime(orderBean.cancel_time * 1000, timeFormat))
                                        append("  ")
                                        append("取消")
                                        setText(this@apply)
                                    }

                                    OrderStatus.COMPLETE.code.toString() -> {
                                        append(DateUtils.formatTime(orderBean.finish_time * 1000, timeFormat))
                                        append("  ")
                                        append("完成")
                                        val time = OrderTimeHelper.formatLeftTime(
                                            orderBean.finish_time,
                                            orderBean.expect_time
                                        )
                                        // The left-time text is added only when it contains the
                                        // character checked here. start holds the length before
                                        // the append, so the span covers exactly the appended
                                        // text: with a length of 12 and 5 appended characters, the
                                        // span covers 12 to 17.
                                        if (time.contains("超")) {
                                            append("    ")
                                            val start = length
                                            append(time)
                                            setSpan(highlightSpan, start, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                                        }
                                        setText(this@apply)
                                    }

                                    OrderStatus.REASSIGN.code.toString() -> {
                                        append(DateUtils.formatTime(orderBean.redistribute_time * 1000, timeFormat))
                                        append("  ")
                                        append("改派")
                                        setText(this@apply)
                                    }
                                }
                            }
                        }
                        viewHolder.findView<TextView>(R.id.item_order_history_send_address_text).text = orderBean.user_address
                        viewHolder.findView<TextView>(R.id.item_order_history_fetch_address_text).text = orderBean.shop_info
                        // Uses both source_name and order_index when both are non-empty, otherwise
                        // whichever one is non-empty, otherwise the fallback text;
                        // TextUtils.isEmpty treats null and "" alike.
                        viewHolder.findView<TextView>(R.id.item_order_history_fetch_no_text).text = orderBean.run {
                            if (!TextUtils.isEmpty(source_name) && !TextUtils.isEmpty(order_index)) {
                                "取货号： $source_name $order_index"
                            } else if (!TextUtils.isEmpty(source_name)) {
                                "取货号： $source_name"
                            } else if (!TextUtils.isEmpty(order_index)) {
                                "取货号： $order_index"
                            } else {
                                "暂无取货号"
                            }
                        }
                        // Set on each bind, which replaces a recycled view's earlier listener, so
                        // the click always uses this row's order. The click records a general
                        // event and then a status-specific one, and opens the detail screen with
                        // order_id passed as both arguments.
                        viewHolder.itemView.setOnClickListener {
                            StatUtils.recordEvent(it.context, "finishpg.cell click")
                            trackOrderClick(it.context, orderBean.order_status)
                            NewOrderDetailActivity.launch(it.context, orderBean.order_id, orderBean.order_id)
                        }
                    }
                    // Type 0 is the placeholder that updateItems adds when the list is null or
                    // empty.
                    0 -> {
                        viewHolder.findView<ImageView>(R.id.img_empty).setImageResource(R.drawable.icon_empty_order)
                        viewHolder.findView<TextView>(R.id.tv_empty).text = "暂无订单"
                    }
                    2 -> {
                        val data = data as EndBean
                        viewHolder.findView<TextView>(R.id.end_view_text).apply {
                            text = data.content
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }


    /**
     * The same list is cleared and refilled on each update and then handed again to the adapter.
     */
    private val items = ArrayList<Any>()
    private fun updateItems(list: List<OrderHistoryModel.Data>?) {
        items.clear()
        // A null list and an empty list both give a single placeholder row. The end marker is
        // added only above three orders: 4 orders give 5 rows, while 3 orders give 3 rows.
        if (list?.isNotEmpty() == true) {
            items.addAll(list)
            if (list.size > 3) {
                items.add(EndBean().apply {
                    content = "已经到底了"
                })
            }
        } else {
            items.add(Any())
        }
        adapter?.setData(items)
    }

    /**
     * Returns without touching items when the host is not an OrderHistoryActivity, the menu or the
     * model is missing, or the action is null or unknown, so the rows shown before stay in place.
     * A model whose data is null leaves list null, which shows the placeholder.
     */
    fun loadOrders() {
        val activity = activity
        if (activity !is OrderHistoryActivity || menu == null) return
        if (activity.getHistoryModel() == null) return
        var list: List<OrderHistoryModel.Data>? = null
        if (activity.getHistoryModel()?.data != null) {
            // Each action names one of the model's four lists, and an unknown action leaves the
            // rows as they are.
            list = when (menu!!.action ?: return) {
                "completed" -> {
                    activity.getHistoryModel()?.data?.compelte_order_list
                }
                "canceled" -> {
                    activity.getHistoryModel()?.data?.cancel_order_list
                }
                "resend" -> {
                    activity.getHistoryModel()?.data?.redistribute_order_list
                }
                "pay" -> {
                    activity.getHistoryModel()?.data?.not_online_pay_order_list
                }
                else -> return
            }
        }
        updateItems(list)
    }

    /**
     * Sends a status-specific click event and returns early for any other status.
     */
    private fun trackOrderClick(context: Context, orderStatus: String?) {
        // Any other status records no event.
        val track = when (orderStatus) {
            OrderStatus.COMPLETE.code.toString() -> "hp.wancheng.cardtodetil click"
            OrderStatus.CANCEL.code.toString() -> "hp.quxiao.cardtodetil click"
            OrderStatus.REASSIGN.code.toString() -> "hp.gaipai.cardtodetil click"
            else -> return
        }
        StatUtils.recordEvent(context, track)
    }

    /**
     * onViewCreated runs before onActivityCreated, so the adapter exists before isCreated allows
     * the first load. Loading more and pull-to-refresh are both off, and rows come only from
     * loadOrders.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupAdapter()
        mPullToRefreshLayout.apply {
            setAllowLoad(false)
            setAllowRefresh(false)
            setAdapter(this@OrderHistoryFragment.adapter)
        }
    }
}
