/*
 * Lets the user pick a reason for transferring an order. start keeps the OrderTransferModel in the
 * companion and opens the screen for result with request code 1002. initData builds the reason
 * list, and populateViews fills it along with the remaining-count tip. Tapping a reason opens
 * OrderTransferRiderActivity. A non-null result coming back under 1003 is passed on to this
 * screen's caller before the screen finishes.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.models.OrderTransferModel
import com.solrodor.knight.models.OrderTransferReasonModel
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.activity_order_transfer_reason_layout.*

class OrderTransferReasonActivity : BaseTitleActivity<LifecycleCallback>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_order_transfer_reason_layout

    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    // Both are assigned in initData before populateViews reads them; touching them earlier throws
    // UninitializedPropertyAccessException.
    lateinit var mAdapter: BaseListAdapter<OrderTransferReasonModel>
    lateinit var manager: LinearLayoutManager

    companion object {
        /**
         * Passed in memory instead of through the Intent, and cleared in onDestroy once the screen finishes.
         */
        private var transferModel: OrderTransferModel? = null
        /**
         * Both strings are read only when a reason row is tapped. selectedReason comes from
         * setOrderStatus and transferNote from setOrderId, and they are handed to the rider screen
         * in that order after the reason text.
         */
        var selectedReason: String? = null
        var transferNote: String = ""
        // The two values the rider screen is started with (status and order id, see the start call in initData).
        fun setOrderId(orderId: String) { transferNote = orderId }
        fun setOrderStatus(status: String?) { selectedReason = status }
        fun start(activity: Activity, data: OrderTransferModel) {
            this.transferModel = data
            activity.startActivityForResult(Intent(activity, OrderTransferReasonActivity::class.java), 1002)
        }
    }


    override fun initData() {
        titleView.setTitleText("选择转单理由")
        titleView.setRightTextBg(R.drawable.icon_navbar_explain_black)
        // The right title button opens the rules screen without expecting a result.
        titleView.setRightClickListener(View.OnClickListener { OrderTransferRuleActivity.start(this) })
        manager = LinearLayoutManager(this)
        mAdapter = object : BaseListAdapter<OrderTransferReasonModel>(this,
                R.layout.item_order_transfer_reason_layout) {
            override fun bindItem(viewHolder: CommonViewHolder, data: OrderTransferReasonModel, viewType: Int, position: Int) {
                // Layout params are created only when the row has none, which fixes its height at
                // 60dp the first time it is bound.
                if (viewHolder.itemView.layoutParams == null) {
                    viewHolder.itemView.layoutParams = RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            DensityUtils.dp2px(this@OrderTransferReasonActivity, 60F))
                }
                (viewHolder.getView(R.id.item_order_transfer_reason_text) as TextView).text = data.value
                viewHolder.itemView.setOnClickListener {
                    OrderTransferRiderActivity.launch(this@OrderTransferReasonActivity, data.value, selectedReason, transferNote)
                }
            }
        }
        populateViews()
    }

    private fun populateViews() {
        val unuse = transferModel?.transfer_config?.unuse_number
        // The count is wrapped in a red font tag and passed as a format argument to the string
        // resource; Html.fromHtml then renders the tag as colored text.
        val html = "<font color='#FF2D4B'>${unuse}</font>"
        tipText.text = Html.fromHtml(getString(R.string.transfer_order_residue_degree, html))
        mRecyclerView.layoutManager = manager
        mRecyclerView.adapter = mAdapter
        mAdapter.setData(transferModel?.transfer_reason)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes, and a null result, are ignored, and the screen stays open.
        when (requestCode) {
            1003 -> {
                if (data != null) {
                    setResult(Activity.RESULT_OK, data)
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // When the screen is destroyed for recreation, isFinishing is false, so the model is kept
        // and the rebuilt screen can show it again.
        if (isFinishing) transferModel = null
    }
}
