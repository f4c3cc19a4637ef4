/*
 * Shows an order's status history as a vertical timeline. A caller passes the list through start,
 * which stores it in the shared statusList before launching the screen. initData then builds a
 * RecyclerView whose anonymous adapter styles each row from its OrderStateInfoModel. Row styling
 * depends on position (the first row is emphasized, the last carries the order number block), on
 * feed_status (icon and color overrides) and on which optional text fields are filled. The copy
 * button goes through copyToClipboard.
 */
package com.solrodor.knight.order.ui.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.models.OrderStateInfoModel
import com.solrodor.util.DateUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.IntentUtils
import java.text.SimpleDateFormat

/**
 * description：订单状态
 */
class OrderStatusActivity : BaseTitleActivity<LifecycleCallback>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_order_status_layout
    }

    /**
     * No presenter is created for this screen.
     */
    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    private var recyclerView: RecyclerView? = null
    private var adapter: BaseListAdapter<OrderStateInfoModel>? = null
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Both formatters are reused for every bound row: dateFormat gives text shaped like 03-15 and
     * timeFormat like 09:30.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("MM-dd")
    val timeFormat: SimpleDateFormat = SimpleDateFormat("HH:mm")


    /**
     * statusList must already be set, normally through start, before this runs; otherwise the
     * adapter is left without data.
     */
    override fun initData() {
        layoutManager = LinearLayoutManager(this)
        titleView.setTitleText("订单状态")
                .setTitleColor(resources.getColor(R.color.color_333333))
        titleView.getmLeftView().setTextBg(R.drawable.icon_back)
        recyclerView = findViewById(R.id.order_status_recycler_view)
        recyclerView?.layoutManager = layoutManager
        adapter = object : BaseListAdapter<OrderStateInfoModel>(this, R.layout.item_order_status_layout) {
            // Every bind sets each conditional view explicitly, because RecyclerView reuses row
            // views and a recycled row would otherwise keep the previous row's styling.
            override fun bindItem(viewHolder: CommonViewHolder, data: OrderStateInfoModel, viewType: Int, position: Int) {
                val time = data.update_time
                val dateText = viewHolder.getView(R.id.item_order_status_date_text) as TextView
                val timeText = viewHolder.getView(R.id.item_order_status_time_text) as TextView
                val statusImg = viewHolder.getView(R.id.item_order_status_img) as ImageView
                val nameText = viewHolder.getView(R.id.item_order_status_name_text) as TextView
                val orderNoLayout = viewHolder.getView(R.id.item_order_no_layout) as RelativeLayout
                val noText = viewHolder.getView(R.id.item_order_status_no_text) as TextView
                val copyButton = viewHolder.getView(R.id.item_order_status_coyp_text) as TextView
                val lineView = viewHolder.getView(R.id.item_order_line_view)
                val riderNameText = viewHolder.getView(R.id.item_order_status_rider_name_text) as TextView
                val phoneLayout = viewHolder.getView(R.id.item_order_phone_layout) as LinearLayout
                val riderPhoneText = viewHolder.getView(R.id.item_order_status_rider_phone_text) as TextView
                val riderPhoneNameText = viewHolder.getView(R.id.item_order_status_rider_phone_name_text) as TextView
                val contentText = viewHolder.getView(R.id.item_order_status_content_text) as TextView
                val sfOrderIdText = viewHolder.getView(R.id.sf_order_id) as TextView
                nameText.text = data.status_name
                // update_time is multiplied by 1000 before formatting, so a stored 60 becomes
                // 60000, and the same value feeds both the date and the time column.
                dateText.text = DateUtils.formatTime(time * 1000, dateFormat)
                timeText.text = DateUtils.formatTime(time * 1000, timeFormat)
                val params = viewHolder.itemView.layoutParams as RecyclerView.LayoutParams
                // Both branches set the same properties, so a recycled first row loses its bold
                // text, 14-size date and 30dp top margin when it is reused lower down.
                if (position == 0) {
                    dateText.paint.isFakeBoldText = true
                    dateText.textSize = 14F
                    params.topMargin = DensityUtils.dp2px(this@OrderStatusActivity, 30F)
                    nameText.setTextColor(resources.getColor(R.color.color_333333))
                    statusImg.setImageResource(R.drawable.icon_order_timeline_point_current)
                    nameText.paint.isFakeBoldText = true

                } else {
                    dateText.paint.isFakeBoldText = false
                    dateText.textSize = 12F
                    nameText.paint.isFakeBoldText = false
                    params.topMargin = 0
                    nameText.setTextColor(resources.getColor(R.color.color_999999))
                    statusImg.setImageResource(R.drawable.icon_order_timeline_point)
                }
                viewHolder.itemView.layoutParams = params
                // Optional blocks start hidden and are revealed below only when their data is
                // present.
                riderNameText.visibility = View.GONE
                phoneLayout.visibility = View.GONE
                contentText.visibility = View.GONE
                orderNoLayout.visibility = View.GONE
                // A matched feed_status replaces the icon and name color chosen above. For
                // example, a row at position 2 with feed_status 8 gets the cancel icon,
                // color_FF2D4B, a bold name and a 14-size date even though it is not the first
                // row. Any other status yields null and keeps the position-based styling.
                val color: Int? = when (data.feed_status) {
                    6 -> {
                        statusImg.setImageResource(R.drawable.icon_order_timeline_point_finish)
                        resources.getColor(R.color.color_00C289)
                    }
                    8, 13, 14 -> {
                        statusImg.setImageResource(R.drawable.icon_order_timeline_point_cancel)
                        resources.getColor(R.color.color_FF2D4B)
                    }
                    10 -> {
                        statusImg.setImageResource(R.drawable.icon_order_timeline_point_warning)
                        resources.getColor(R.color.color_F49307)
                    }
                    else -> {
                        null
                    }
                }
                if (color != null) {
                    nameText.setTextColor(color)
                    nameText.paint.isFakeBoldText = true
                    dateText.textSize = 14F
                }

                // the last item carries the order number block
                if (statusList!!.size == position + 1) {
                    orderNoLayout.visibility = View.VISIBLE
                    noText.text = "订单号：${data.order_id}"
                    if (!TextUtils.isEmpty(data.sf_bill_id)) {
                        sfOrderIdText.text = "运单号：${data.sf_bill_id}"
                        sfOrderIdText.visibility = View.VISIBLE
                    } else {
                        sfOrderIdText.visibility = View.GONE
                    }
                    // Hiding the connector on the last row ends the timeline there, while every
                    // other row shows it.
                    lineView.visibility = View.GONE
                    // Copies this row's order_id through copyToClipboard, then confirms with a
                    // toast.
                    copyButton.setOnClickListener {
                        copyToClipboard(data.order_id)
                        ToastManager.getInstance().show("订单号已复制")
                    }
                } else {
                    lineView.visibility = View.VISIBLE
                }
                // content takes precedence, and reason is shown only when content is empty.
                if (!TextUtils.isEmpty(data.content) || !TextUtils.isEmpty(data.reason)) {
                    contentText.visibility = View.VISIBLE
                    contentText.text = if (!TextUtils.isEmpty(data.content)) data.content else data.reason
                }

                // The rider block appears only when both name and phone are non-empty; a row with
                // just one of them shows neither.
                if (!TextUtils.isEmpty(data.rider_name) && !TextUtils.isEmpty(data.rider_phone)) {
                    riderNameText.visibility = View.VISIBLE
                    phoneLayout.visibility = View.VISIBLE
                    riderPhoneText.text = data.rider_phone
                    riderPhoneText.setOnClickListener {
                        val tel = "tel:${data.rider_phone}"
                        // Any exception from starting the call intent is caught and ignored, so a
                        // tap on the number cannot crash the screen.
                        try {
                            startActivity(IntentUtils.getCallIntent(Uri.parse(tel)))
                        } catch (e: Exception) {
                        }
                    }
                    // Statuses 13 and 14 label the name with "接单骑士：" and every other status with
                    // "订单来自：".
                    val prefix = when (data.feed_status) {
                        13, 14 -> "接单骑士："
                        else-> "订单来自：" }
                    riderNameText.text = "${prefix}${data.rider_name}"
                }
            }
        }
        recyclerView?.adapter = adapter
        statusList?.let { adapter?.setData(it) }
    }

    companion object {
        /**
         * Shared across instances: start writes it, initData hands it to the adapter, and bindItem
         * reads its size to find the last row.
         */
        var statusList: List<OrderStateInfoModel>? = null
        fun start(context: Context, list: List<OrderStateInfoModel>) {
            statusList = list
            context.startActivity(Intent(context, OrderStatusActivity::class.java))
        }
    }

    private fun copyToClipboard(orderID: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The trim predicate strips leading and trailing characters at or below a space, so
        // spaces, tabs and line breaks around the id are not copied.
        clipboard.text = orderID.trim { it <= ' ' }
    }


}
