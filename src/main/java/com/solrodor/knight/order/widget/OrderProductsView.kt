/*
 * Renders an order's dish list as stacked rows, each showing a dish detail and an "xN" count,
 * inside a container taken from the inflated layout. bindOrder clears earlier rows and hides the
 * whole view when the order has no dishes. When there are more than five dishes, it shows the
 * first five, and a one-time tap on the "more" text appends the rest. The bottom divider is
 * updated only once the full list is on screen.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.ProductInfoModel
import com.solrodor.util.DensityUtils

/**
 * 订单商品列表 View
 */
class OrderProductsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : LinearLayout(context, attrs, defStyle) {
    init {
        View.inflate(context, R.layout.item_order_products_view_layout, this)
        orientation = VERTICAL
    }

    /**
     * Rows are appended and never cleared here, so the caller must empty the container first; each
     * row is inflated without a parent and then added full width with a 5dp top margin.
     */
    private fun addProductViews(products: List<ProductInfoModel>) {
        for (product in products) {
            val pView = View.inflate(context, R.layout.item_order_product_layout, null)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.topMargin = DensityUtils.dp2px(context, 5f)
            pView.findViewById<TextView>(ViewIds.tvProductName).text = product.dish_detail
            pView.findViewById<TextView>(ViewIds.tvCount).text = "x${product.number}"
            findViewById<LinearLayout>(ViewIds.llProducts).addView(pView, lp)
        }
    }

    // 没有备注时才显示底部分割线
    private fun updateBottomLine(order: Order) {
        val bLine = findViewById<View>(ViewIds.vBottomLine)
        bLine.visibility = if (TextUtils.isEmpty(order.remark)) View.VISIBLE else View.GONE
    }

    fun bindOrder(order: Order) {
        // The same view can be bound to different orders, so rows from an earlier bind are removed
        // before anything is added.
        findViewById<LinearLayout>(ViewIds.llProducts).removeAllViews()

        val dishInfo = order.dish_info
        if (dishInfo == null || dishInfo.isEmpty()) {
            visibility = View.GONE
            return
        }
        visibility = View.VISIBLE

        val products = ArrayList<ProductInfoModel>()
        // Example: with 8 dishes, rows 0–4 are added now, and tapping "more" later appends dishes
        // 5–7 as three more rows.
        if (dishInfo.size > 5) {
            // 商品较多时先显示前 5 个, 点击更多再显示其余商品
            products.addAll(dishInfo.subList(0, 5))
            findViewById<TextView>(ViewIds.tvMore).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tvMore).setOnClickListener { _ ->
                findViewById<TextView>(ViewIds.tvMore).visibility = View.GONE
                // The click reads the remaining dishes from the order captured at bind time.
                addProductViews(order.dish_info.subList(5, order.dish_info.size))
                updateBottomLine(order)
            }
        } else {
            products.addAll(dishInfo)
            findViewById<TextView>(ViewIds.tvMore).visibility = View.GONE
            // This drops a handler left from an earlier bind of a longer order, so a hidden "more"
            // cannot append stale rows.
            findViewById<TextView>(ViewIds.tvMore).setOnClickListener(null)
            updateBottomLine(order)
        }
        addProductViews(products)
    }
}
