/*
 * Inflates the income card layout into this LinearLayout and fills it from an Order's reward_info
 * when bindIncome is called: a headline with the settlement total, then one row per reward detail
 * item. Amounts are treated as hundredths and divided by 100 before formatting, so a
 * settlement_reward of 1250 shows as formatAmount(12.5) followed by 元. Each call clears llIncome
 * first, so the card can be bound again for another order.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.util.NumberFormatter
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.item_order_income_detail_card_view.view.*

class OrderIncomeCardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : LinearLayout(
    context, attrs, defStyleAttr
) {

    init {
        // Attaching the layout to this view at construction makes tvIncome and llIncome available
        // before bindIncome runs.
        View.inflate(context, R.layout.item_order_income_detail_card_view, this)
    }

    fun bindIncome(order: Order) {
        val incomeBuilder = StringBuilder()
        val totalIncome: Int
        // Only the label depends on status: completed orders read 总计 (total), others 预计收入
        // (expected income); both take settlement_reward, and a missing reward_info gives 0.
        if (order.getOrderStatus() == OrderStatus.COMPLETE) {
            incomeBuilder.append("总计 ")
            totalIncome = order.reward_info?.settlement_reward ?: 0
        } else {
            incomeBuilder.append("预计收入 ")
            totalIncome = order.reward_info?.settlement_reward ?: 0
        }
        incomeBuilder.append(NumberFormatter.formatAmount(totalIncome.toDouble() / 100)).append('元')
        tvIncome.text = incomeBuilder.toString()

        // A zero or negative total uses the grey color; only a positive total gets the highlight
        // color.
        val priceColor = if (totalIncome > 0) {
            R.color.color_F94C09
        } else {
            R.color.color_999999
        }
        tvIncome.setTextColor(context.resources.getColor(priceColor))

        // Cleared before the early return below, so rebinding an order with no reward_info leaves
        // no rows from the previous order.
        llIncome.removeAllViews()
        val rewardInfo = order.reward_info ?: return
        val detail = rewardInfo.detail
        // A null or empty detail list shows one placeholder row instead of an empty area.
        if (detail == null || detail.isEmpty()) {
            val lineView = View.inflate(context, R.layout.item_reward_no_price_layout, null)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.topMargin = DensityUtils.dpToPx(context, 12.0f)
            llIncome.addView(lineView, params)
            return
        }
        // Each detail item becomes its own inflated row with a 12dp top margin, and its
        // item_amount is divided by 100 like the total.
        detail.forEach { item ->
            val lineView = View.inflate(context, R.layout.item_reward_layout, null)
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.topMargin = DensityUtils.dpToPx(context, 12.0f)
            lineView.findViewById<TextView>(R.id.tvRewardName).text = item.item_desc
            lineView.findViewById<TextView>(R.id.tvRewardPrice).text =
                NumberFormatter.formatAmount(item.item_amount.toDouble() / 100) + "元"
            llIncome.addView(lineView, params)
        }
    }

}
