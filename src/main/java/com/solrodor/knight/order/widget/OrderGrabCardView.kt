/*
 * Renders one order as a card and lets the user grab or accept it. bindOrder is the entry point:
 * it stores the order, wires the card click, and fills income, time, distance, remark, labels and
 * the two address blocks. It then wires the submit button. The marketType string picks the mode:
 * if it equals the Grab value as text, the card shows income and a grab button; any other value
 * shows the order index and an accept button. Submitting asks for confirmation and hands the order
 * to GrabOrderHelper, whose two callbacks show and then hide the loading indicator.
 */
package com.solrodor.knight.order.widget

import com.solrodor.knight.net.Code
import android.view.Gravity
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.BusinessType
import com.solrodor.knight.models.DeliveryType
import com.solrodor.knight.models.GrabOrderModel
import com.solrodor.knight.models.LabelModel
import com.solrodor.knight.models.MarketType
import com.solrodor.knight.models.Order
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.detail.GrabOrderHelper
import com.solrodor.knight.order.display.OrderDisplayHelper
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.task.GetOrderDetailParam
import com.solrodor.knight.order.task.OrderDetailTask
import com.solrodor.knight.order.ui.activity.NewOrderDetailActivity
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.widget.SFCardView
import com.solrodor.push.core.util.PushLogger
import kotlinx.android.synthetic.main.order_grab_view.view.*
import java.text.DecimalFormat
import java.util.ArrayList

class OrderGrabCardView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SFCardView(context, attrs, defStyleAttr) {

    init {
        // Inflates the layout into this card; the synthetic view properties used below depend on
        // it having run first.
        inflate(context, R.layout.order_grab_view, this)
    }

    /**
     * Prints at most two decimals and drops trailing zeros, so 1250 / 100 shows "12.5" and 2000 /
     * 100 shows "20".
     */
    private val priceFormat = DecimalFormat("#######.##")

    private var currentOrder : Order? = null

    /**
     * One helper per card; it sends the grab request and is told when the detail lookup finds the
     * order already taken.
     */
    private val grabController = GrabOrderHelper()

    /**
     * Created lazily and shared across binds, so the remark code must clear both its text and its
     * spans before reuse.
     */
    private val builder by lazy { SpannableStringBuilder() }
    /**
     * Applied only to the remark prefix, not to the remark text.
     */
    private val colorSpan by lazy { ForegroundColorSpan(context.resources.getColor(R.color.color_028BFE)) }

    @SuppressLint("SetTextI18n")
    fun bindOrder(order: Order, marketType: String, key: String = "", autoRefresh: Boolean = false) {

        PushLogger.error("market type -> $marketType")

        currentOrder = order
        // 跳转交易详情
        bindClickListener(order, marketType, autoRefresh)

        // 收入与加价
        if (marketType == MarketType.Grab.value.toString()) {
            // Grab mode shows the income block and hides the order source.
            orderSourceText.visibility = View.GONE
            orderIncomeLayout.visibility = View.VISIBLE
            // The bonus row appears only when burst_reward is present and greater than 0; a null
            // or 0 value hides it.
            if (order.reward_info?.burst_reward != null && order.reward_info!!.burst_reward!! > 0) {
                tvAddPrice.visibility = View.VISIBLE
                tvAddPrice.text = context.resources.getString(R.string.order_add_price, priceFormat.format(order.reward_info!!.burst_reward!!.toFloat() / 100))
            } else {
                tvAddPrice.visibility = View.GONE
            }
            // A missing reward_info or settlement_reward shows as "0".
            orderIncomeText.text = priceFormat.format(((order.reward_info?.settlement_reward
                    ?: 0).toFloat() / 100))
            orderSubmitText.text = context.getString(R.string.grab_order)
        } else {
            // In every non-grab mode the order index replaces the income block. The bonus row is
            // hidden so a previous grab bind cannot leave it visible.
            orderSourceText.visibility = View.VISIBLE
            orderIncomeLayout.visibility = View.GONE
            tvAddPrice.visibility = View.GONE
            orderSubmitText.text = context.getString(R.string.accept_order)
            OrderDisplayHelper.showOrderIndex(orderSourceText, order)
        }

        // 订单时间
        orderTimeView.setOrder(order, false)

        // 距离
        OrderDisplayHelper.showDistanceFromLocation(orderFetchDistanceText, order.shop_lat, order.shop_lng)
        OrderDisplayHelper.showTotalDistance(order, orderFetchSendDistanceText)

        // 备注
        if (!TextUtils.isEmpty(order.remark)) {
            // Both clears are needed because the builder is reused; without them the previous
            // order's remark and span would stay.
            builder.clearSpans()
            builder.clear()
            builder.append("备注：")
            val start = builder.length
            builder.append(order.remark)
            // The span runs from 0 to start, so it covers only the prefix and leaves the remark in
            // the default colour.
            builder.setSpan(colorSpan, 0, start, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            tvOrderNote.text = builder
            tvOrderNote.visibility = View.VISIBLE
        } else {
            tvOrderNote.visibility = View.GONE
        }

        // Logs the tap and opens map navigation for this order.
        rlLocaton.setOnClickListener {
            StatUtils.recordEvent(SFKnightApplication.getContext(), "mkt.card.way click")
            MapNavigationGaoDeActivity.start(context, order)

        }
        val label = ArrayList<LabelModel>()
        val weightLabel = LabelModel().apply {
            // Weight is divided by 1000 and labelled kg, so 2500 gives "2.5kg". In grab mode a
            // non-empty product type name is appended after a space.
            text = if (marketType == MarketType.Grab.value.toString() && !TextUtils.isEmpty(order.product_type_name)) {
                "${priceFormat.format(order.weight.toFloat() / 1000)}kg ${order.product_type_name}"
            } else {
                "${priceFormat.format(order.weight.toFloat() / 1000)}kg"
            }
            text_color = "#FFFFFF"
            bg_color = "#666666"
            stroke_color = "#666666"
        }
        label.add(weightLabel)
        // The weight label always comes first, followed by the order's own labels; a null list
        // adds nothing.
        label.addAll(order.labs ?: arrayListOf())
        orderLabelLayout.setLabels(label)

        // 商圈信息

        if(order.order_style != BusinessType.JiSong.value){
            bindShopInfo(order, key, marketType)
        }else{
            bindAddressInfo(order, key, marketType)
        }


        orderSubmitView.setOnClickListener {
            // The wording depends on the mode and on whether delivery_type is either booking type,
            // so booking orders get an extra warning.
            val message = if (marketType == MarketType.Grab.value.toString()) {
                if(order.delivery_type == DeliveryType.BookingSendOrder.value || order.delivery_type == DeliveryType.BookingFetchOrder.value)
                    "此单是预约单，确定要抢此单吗？"
                else
                    "确定要抢此单吗？"
            } else {

                if(order.delivery_type == DeliveryType.BookingSendOrder.value || order.delivery_type == DeliveryType.BookingFetchOrder.value)
                    "此单是预约单，确定要接此单吗？"
                else
                    "确定要接此单吗？"
            }

            // Rewards are sent as strings, with a missing value sent as "0". marketType.toInt()
            // throws if the string is not a number.
            DialogHelper.showDualButtonDialog(context, message,
                    context.getString(R.string.ok),
                    R.color.color_E7091D,
                    context.getString(R.string.cancel),
                    DialogInterface.OnClickListener { dialog, _ ->
                        grabController.grabOrder(context, order.order_id,
                                (order.reward_info?.settlement_reward ?: 0).toString(),
                                marketType.toInt(),
                                (order.reward_info?.burst_reward ?: 0).toString(),
                                {
                                    // Start callback: hides the button text and starts the
                                    // spinner.
                                    orderSubmitText.visibility = View.GONE
                                    mLoadingIndicatorView.start()
                                },
                                { model: GrabOrderModel? ->
                                    if (model?.failed_info != null) {
                                        // Finish callback: if the response carries failed_info,
                                        // its reward values overwrite the order's own, and both
                                        // amount texts are redrawn with the new figures.
                                        order.reward_info?.settlement_reward = model.failed_info.settlement_reward
                                        order.reward_info?.burst_reward = model.failed_info.burst_reward

                                        orderIncomeText.text = (priceFormat.format(((order.reward_info?.settlement_reward
                                                ?: 0).toFloat() / 100)))

                                        tvAddPrice.text = context.resources.getString(R.string.order_add_price,
                                                priceFormat.format(((order.reward_info?.burst_reward
                                                        ?: 0).toFloat() / 100)))
                                    }
                                    // The spinner stops on every finish, and the button text
                                    // reappears 300 ms later.
                                    mLoadingIndicatorView.stop()
                                    orderSubmitText.postDelayed({
                                        orderSubmitText.visibility = View.VISIBLE
                                    }, 300)
                                })
                        // The dialog closes right after the request starts; the result arrives
                        // only through the callbacks above.
                        dialog.dismiss()

                    }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).show()
        }
    }

    private fun bindClickListener(order: Order, marketType: String, autoRefresh: Boolean) {
        // The card click does work only when autoRefresh is true. It then reloads the order before
        // opening its details.
        setOnClickListener {
            if (autoRefresh) {
                // The loading overlay is shown only when the context is a BaseActivity; other
                // contexts get no indicator.
                if (context is BaseActivity<*>)
                    (context as BaseActivity<*>).showLoading()
                OrderDetailTask.execute(GetOrderDetailParam(order.order_id)) { orderModel: MotherModel<Order>? ->
                    if (context is BaseActivity<*>)
                        (context as BaseActivity<*>).hideLoading()
                    orderModel?.data?.run {
                        // Details open only while the freshly loaded order is still pending.
                        // Otherwise a toast says the order was taken, and the helper is notified
                        // with that order's id.
                        if (this.getOrderStatus() == OrderStatus.PENDING) {
                            StatUtils.recordEvent(SFKnightApplication.getContext(), "mkt.card.detil click")
                            NewOrderDetailActivity.start(context, this.order_id, "", marketType.toIntOrNull(), this)
                        } else {

                            ToastManager.getInstance().show("订单已被抢", Gravity.CENTER)
                            grabController.notifyOrderGrabbed(this.order_id)
                        }
                    } ?: kotlin.run {

                        // When no data came back, the helper is notified only for the robbed-order
                        // error code, using the card's own order id. Other errors produce no
                        // feedback.
                        if (orderModel?.errno == Code.CODE_ORDER_ROBBED) {
                            grabController.notifyOrderGrabbed(order.order_id)
                        }
                    }
                }
            }
        }
    }

    /**
     * 绑定商圈信息
     */
    @SuppressLint("SetTextI18n")
    private fun bindShopInfo(order: Order, keyword: String, marketType: String) {
        // The pickup side shows the shop. The delivery side shows the user's address, with the
        // user's shortened name and masked phone as its description.
        orderFetchNameText.text = order.shop_name
        orderFetchDescText.text = order.shop_address
        orderSendNameText.text = order.user_address
        val shortenPhone = "${OrderDisplayHelper.shortenName(order.user_name)} ${OrderDisplayHelper.maskPhone(order.user_phone)}"
        if (marketType == MarketType.Grab.value.toString()) {

            // In grab mode the shop address line stays visible only for JikeSong-style orders, and
            // the user contact line is hidden.
            if(order.order_style != BusinessType.JikeSong.value){
                orderFetchDescText.visibility = View.GONE
            } else{
                orderFetchDescText.visibility = View.VISIBLE
            }

            orderSendDescText.visibility = View.GONE


        } else if (marketType == MarketType.Accept.value.toString()) {
            // Accept mode shows both description lines; any other marketType leaves their
            // visibility unchanged from the last bind.
            orderFetchDescText.visibility = View.VISIBLE
            orderSendDescText.visibility = View.VISIBLE
        }

        // A non-empty keyword wraps each case-sensitive match in a colour tag, and the result is
        // rendered through Html.fromHtml. An empty keyword shows the plain text.
        orderSendDescText.text = if (!TextUtils.isEmpty(keyword)) Html.fromHtml(shortenPhone.replace(keyword,
                "<font color='#F94C09'>$keyword</font>", false)) else shortenPhone
    }


    /**
     * Used for JiSong orders. The pickup side shows the shop address plus the shop's shortened
     * name and masked phone; the delivery side shows the user's address and contact. Both use the
     * same keyword highlighting.
     */
    private fun bindAddressInfo(order: Order, keyword: String, marketType: String) {
        orderFetchNameText.text = order.shop_address
        val shortenPhone = "${OrderDisplayHelper.shortenName(order.shop_name)} ${OrderDisplayHelper.maskPhone(order.shop_phone)}"
        orderFetchDescText.text = if (!TextUtils.isEmpty(keyword)) Html.fromHtml(shortenPhone.replace(keyword,
                "<font color='#F94C09'>$keyword</font>", false)) else shortenPhone


        orderSendNameText.text = order.user_address
        // Grab mode hides both contact lines, accept mode shows them, and other values leave them
        // as they were.
        if (marketType == MarketType.Grab.value.toString()) {
            orderSendDescText.visibility = View.GONE
            orderFetchDescText.visibility = View.GONE
        } else if (marketType == MarketType.Accept.value.toString()) {
            orderSendDescText.visibility = View.VISIBLE
            orderFetchDescText.visibility = View.VISIBLE
        }

        // Built the same way as the shop contact but from the user's fields, so both sides can
        // highlight the same keyword.
        val shortenUserPhone = "${OrderDisplayHelper.shortenName(order.user_name)} ${OrderDisplayHelper.maskPhone(order.user_phone)}"
        orderSendDescText.text = if (!TextUtils.isEmpty(keyword)) Html.fromHtml(shortenUserPhone.replace(keyword,
                "<font color='#F94C09'>$keyword</font>", false)) else shortenUserPhone
    }
}
