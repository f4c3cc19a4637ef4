/*
 * Builds and fills an order-detail screen. createView inflates the scroll layout and caches its
 * child views in nullable fields, and bind then writes one Order into them. createView has to run
 * first, because every helper works through those cached references and quietly skips any that are
 * still null. bind walks the sections in a fixed order: assessment time, pickup label, state and
 * labels, payment, product rows, weight, insured value, remark, invoice, then the shop and
 * customer blocks with their call and navigation buttons. Cent and gram values are scaled and
 * printed through one shared DecimalFormat, and product rows are added or removed so that a rebind
 * reuses the existing ones.
 */
package com.solrodor.knight.order.detail

import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.bean.MapNavigationBean
import com.solrodor.knight.ext.getOrderStatus
import com.solrodor.knight.models.Order
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.presenter.OrderPresenter
import com.solrodor.knight.order.ui.activity.OrderStatusActivity
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.views.LabelLayout
import com.solrodor.util.DateUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.IntentUtils
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import kotlin.math.roundToInt

/**
 * activity supplies the inflater context, the resources for colors and dimensions, and the context
 * that the call, status and navigation screens are started from.
 */
class OrderDetailBinder(
    val activity: BaseActivity<*>
) {
    /**
     * One builder is shared by every bindInsured call and handed straight to insuredText, so each
     * bind clears and rewrites the same instance rather than allocating a new one.
     */
    private val builder: SpannableStringBuilder by lazy { SpannableStringBuilder() }
    /**
     * Created on first use, which is the first order with a declared value; the same span object
     * is reattached on each rebuild.
     */
    private val priceColorSpan: ForegroundColorSpan by lazy {
        ForegroundColorSpan(activity.resources.getColor(R.color.color_F94C09))
    }

    private var sendLocationImage: ImageView? = null
    private var sendNameText: TextView? = null
    private var sendCallRouteLayout: LinearLayout? = null
    private var sendRouteImage: ImageView? = null
    private var sendCallImage: ImageView? = null
    private var sendAddressText: TextView? = null
    private var sendPhoneText: TextView? = null
    private var sendOriginalAddressText: TextView? = null
    private var paymentText: TextView? = null
    private var weightLayout: LinearLayout? = null
    private var weightText: TextView? = null
    private var eleTipText: TextView? = null
    private var fetchNoText: TextView? = null
    private var stateText: TextView? = null
    private var tagLayout: LabelLayout? = null
    private var insuredValueText: TextView? = null
    private var giveText: TextView? = null
    private var fetchText: TextView? = null
    private var productLayout: LinearLayout? = null
    private var insuredLayout: RelativeLayout? = null
    private var insuredText: TextView? = null
    private var markLayout: RelativeLayout? = null
    private var markNameText: TextView? = null
    private var markText: TextView? = null
    private var invoiceLayout: RelativeLayout? = null
    private var invoiceNameText: TextView? = null
    private var invoiceText: TextView? = null
    private var fetchLocationImage: ImageView? = null
    private var fetchNameText: TextView? = null
    private var fetchCallRouteLayout: LinearLayout? = null
    private var fetchRouteImage: ImageView? = null
    private var fetchCallImage: ImageView? = null
    private var fetchAddressText: TextView? = null
    private var fetchOriginalAddressText: TextView? = null
    /**
     * Time of day only, in 24-hour form; the date part of the assessment timestamp is dropped.
     */
    private var dateFormat: DateFormat = SimpleDateFormat("HH:mm")
    /**
     * Up to two fraction digits, no trailing zeros and no grouping: 1250 cents becomes 12.5 and
     * prints "12.5", 1000 prints "10", 0.456 prints "0.46".
     */
    private val priceFormat: DecimalFormat = DecimalFormat("#######.##")

    /**
     * Inflated with a null parent, so the caller attaches the returned view. Calling this again
     * replaces every cached reference, and later binds write only to the newest view.
     */
    fun createView(): View {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.order_detail_sroll_view, null)
        fetchNoText = view.findViewById(R.id.order_detail_fetch_no_text)
        stateText = view.findViewById(R.id.order_detail_state_text)
        tagLayout = view.findViewById(R.id.order_detail_tag_layout)
        giveText = view.findViewById(R.id.order_detail_give_text)
        fetchText = view.findViewById(R.id.order_detail_fetch_text)
        productLayout = view.findViewById(R.id.order_detail_product_layout)
        insuredLayout = view.findViewById(R.id.order_detail_insured_layout)
        insuredText = view.findViewById(R.id.order_detail_insured_text)
        markLayout = view.findViewById(R.id.order_detail_mark_layout)
        markNameText = view.findViewById(R.id.order_detail_mark_name_text)
        markText = view.findViewById(R.id.order_detail_mark_text)
        invoiceLayout = view.findViewById(R.id.order_detail_invoice_layout)
        invoiceNameText = view.findViewById(R.id.order_detail_invoice_name_text)
        invoiceText = view.findViewById(R.id.order_detail_invoice_text)
        fetchLocationImage = view.findViewById(R.id.order_detail_location_fetch_img)
        fetchNameText = view.findViewById(R.id.order_detail_address_fetch_name_text)
        fetchRouteImage = view.findViewById(R.id.order_detail_fetch_route_img)
        fetchCallImage = view.findViewById(R.id.order_detail_fetch_call_img)
        fetchAddressText = view.findViewById(R.id.order_detail_fetch_address_text)
        fetchCallRouteLayout = view.findViewById(R.id.fetchCallRouteLayout)
        sendLocationImage = view.findViewById(R.id.order_detail_location_send_img)
        sendNameText = view.findViewById(R.id.order_detail_address_send_name_text)
        fetchOriginalAddressText = view.findViewById(R.id.order_detail_fetch_original_address_text)
        sendCallRouteLayout = view.findViewById(R.id.sendCallRouteLayout)
        sendRouteImage = view.findViewById(R.id.order_detail_send_route_img)
        sendCallImage = view.findViewById(R.id.order_detail_send_call_img)
        sendAddressText = view.findViewById(R.id.order_detail_send_address_text)
        sendPhoneText = view.findViewById(R.id.order_detail_send_phone_text)
        eleTipText = view.findViewById(R.id.ele_tip_text)
        sendOriginalAddressText = view.findViewById(R.id.order_detail_send_original_address_text)
        insuredValueText = view.findViewById(R.id.order_detail_insured_value_text)
        paymentText = view.findViewById(R.id.tv_payment)
        weightLayout = view.findViewById(R.id.order_detail_weight_layout)
        weightText = view.findViewById(R.id.order_detail_weight_text)
        return view
    }

    /**
     * Any non-null reassignType hides the state link; presenter receives the goods-payment action
     * from the payment row.
     */
    fun bind(model: Order, reassignType: Int?, presenter: OrderPresenter) {
        bindAssessmentTime(model)
        bindFetchInfo(model, reassignType)
        bindPayment(model, presenter)
        bindProducts(model)
        bindWeight(model)
        bindInsured(model)
        bindRemark(model)
        bindInvoice(model)
        bindShopInfo(model)
        bindSendInfo(model, presenter)
    }

    private fun bindAssessmentTime(order: Order) {
        // assessment_time is treated as seconds and multiplied by 1000 for the formatter; the line
        // stays hidden when the value is null, zero or negative, or when formatting throws.
        eleTipText?.let { tv ->
            var visibility = View.GONE
            if (order.assessment_time != null
                && (order.assessment_time ?: 0) > 0
            ) {
                try {
                    tv.text = "饿了么考核时间 ${DateUtils.formatTime(
                        order.assessment_time!! * 1000, dateFormat
                    )}"
                    visibility = View.VISIBLE
                } catch (e: Exception) {
                }
            }
            tv.visibility = visibility
        }
    }

    private fun bindFetchInfo(order: Order, reassignType: Int?) {
        //取货序号和姓名
        fetchNoText?.let { tv ->
            tv.text = order.order_index
            // The pickup label joins source name and index with a space when both exist, so "A"
            // and "12" give "A 12"; the index alone or the name alone is shown by itself, and with
            // neither a placeholder text is shown.
            var shopName = order.source_name
            val orderNo = order.order_index
            val text = if (!TextUtils.isEmpty(shopName) && !TextUtils.isEmpty(orderNo)) {
                "$shopName $orderNo"
            } else if (TextUtils.isEmpty(shopName)) {
                if (!TextUtils.isEmpty(orderNo)) {
                    orderNo
                } else {
                    "暂无取货号"
                }
            } else {
                shopName
            }
            tv.text = text
        }
        // The listener captures this order, so a rebind replaces it; it logs the click and opens
        // the status screen only when feed_back is non-null.
        stateText?.setOnClickListener {
            StatUtils.recordEvent(it.context, "detailpg.orderdetial click")
            order.feed_back?.let { status ->
                OrderStatusActivity.start(activity, status)
            }
        }
        stateText?.visibility = if (reassignType == null) View.VISIBLE else View.GONE
        //标签
        tagLayout?.setLabels(order.labs)
        //保价
        insuredValueText?.let { tv ->
            var visibility = View.GONE
            // insured_price is in cents: 5000 becomes 50 and prints "50"; zero or less hides the
            // line.
            if ((order.insured_price) > 0) {
                val num = (order.insured_price).toFloat() / 100
                tv.text = "物品已保价，金额${priceFormat.format(num)}元"
                visibility = View.VISIBLE
            }
            tv.visibility = visibility
        }
    }

    private fun bindPayment(order: Order, presenter: OrderPresenter) {
        giveText?.let {
            // DecimalFormat.format throws for a null or non-numeric value, and the raw field is
            // shown instead.
            it.text = try {
                //支付商户
                priceFormat.format(order.pay_shop_amount)
            } catch (e: Exception) {
                order.pay_shop_amount
            }
        }
        fetchText?.let {
            it.text = try {
                //用户取货
                priceFormat.format(order.get_user_amount)
            } catch (e: Exception) {
                order.get_user_amount
            }
        }
        // Reset to a visible, grey, icon-less, unclickable state first, so the red style and click
        // handler from an earlier payable order do not carry over.
        paymentText?.let {
            it.visibility = View.VISIBLE
            it.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            it.setTextColor(activity.resources.getColor(R.color.color_999999))
            it.setOnClickListener(null)
            if (order.trade_status != null) {
                // "1" means payable and gets red text, an arrow and a pay action for
                // get_user_amount; "2" and "3" show fixed status texts; any other value or null
                // hides the row.
                when (order.trade_status) {
                    "1" -> {
                        it.text = "缴纳货款"
                        it.setTextColor(activity.resources.getColor(R.color.color_E7091D))
                        it.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_red, 0)
                        it.setOnClickListener { presenter.payOrderGoods(order.get_user_amount!!) }
                    }
                    "2" -> it.text = "已缴纳"
                    "3" -> it.text = "缴款处理中"
                    else -> it.visibility = View.GONE
                }
            } else {
                it.visibility = View.GONE
            }
        }
    }

    private fun bindProducts(order: Order) {
        productLayout?.let { linear ->
            val layoutChildCount = linear.childCount
            val datas = order.dish_info
            if (datas != null && datas.size > 0) {
                val size = datas.size
                // Rows are reconciled to the dish count: with 2 rows and 5 dishes, 3 are inflated
                // and appended; with 5 rows and 2 dishes, removeViews(0, 3) drops the first three.
                if (size > layoutChildCount) {
                    for (i in 0 until (size - layoutChildCount)) {
                        val info = View.inflate(
                            activity,
                            R.layout.item_order_detail_product_layout,
                            null
                        )
                        linear.addView(info)
                    }
                } else if (size < layoutChildCount) {
                    linear.removeViews(0, layoutChildCount - size)
                }
                for (i in 0 until size) {
                    val model = datas[i]
                    val productLayout = linear.getChildAt(i)
                    val pNameTv =
                        productLayout.findViewById<TextView>(R.id.order_detail_product_name_text)
                    val pNumTv =
                        productLayout.findViewById<TextView>(R.id.order_detail_product_num_text)
                    // Color and right-block visibility are reset because this row may be the grey
                    // placeholder from an earlier empty bind.
                    pNameTv.setTextColor(activity.resources.getColor(R.color.color_333333))
                    val rightLayout =
                        productLayout.findViewById<LinearLayout>(R.id.order_detail_product_right_layout)
                    rightLayout.visibility = View.VISIBLE
                    val params = productLayout.layoutParams as LinearLayout.LayoutParams
                    // The first row has no top gap and later rows get 7dp, so the list starts
                    // flush with its container.
                    if (i == 0)
                        params.topMargin = 0
                    else
                        params.topMargin = (DensityUtils.dpToPx(activity, 7f).toInt())
                    productLayout.layoutParams = params
                    // A null entry skips this block and leaves the row's previous text and padding
                    // in place.
                    if (model != null) {
                        // The width of "x   " plus the count is measured with the count view's
                        // paint. The name padding reserves that width plus 17dp, and the right
                        // block is pulled left by the same width. Example: width 40px at 2x
                        // density gives padding 40 + 34 + 0.5 = 74.5, rounded to 75, and a left
                        // margin of -(40.5 rounded) = -41.
                        val length = pNumTv.paint.measureText("x   " + model.number)
                        pNameTv.setPadding(0, 0,
                            (length + DensityUtils.dpToPx(activity, 17) + 0.5f).roundToInt(), 0
                        )
                        val params = rightLayout.layoutParams as RelativeLayout.LayoutParams
                        params.leftMargin = -((length + (0.5f)).roundToInt()).toInt()
                        rightLayout.layoutParams = params
                        val name = model.dish_detail
                        val number = model.number
                        pNameTv.text = name
                        pNumTv.text = number
                    }
                }
            } else {
                // For an empty or null dish list every row is removed and one placeholder row is
                // shown, with grey text and the quantity block hidden.
                linear.removeAllViews()
                val info = View.inflate(
                    activity,
                    R.layout.item_order_detail_product_layout,
                    null
                )
                linear.addView(info)
                val nameTv =
                    info.findViewById<TextView>(R.id.order_detail_product_name_text)
                val rightLayout = info.findViewById<LinearLayout>(R.id.order_detail_product_right_layout)
                rightLayout.visibility = View.GONE
                nameTv.text = "暂无描述"
                nameTv.setTextColor(activity.resources.getColor(R.color.color_BBBBBB))
            }
        }
    }

    private fun bindWeight(order: Order) {
        // weight is in grams: 1500 becomes 1.5 and prints "1.5"; zero or less hides the whole
        // weight row, so the placeholder text is not seen.
        weightText?.let { tv ->
            if (order.weight > 0) {
                weightLayout?.visibility = View.VISIBLE
                val num = priceFormat.format((order.weight) / 1000f)
                tv.text = "总重 ${num}公斤"
            } else {
                weightLayout?.visibility = View.GONE
                tv.text = "暂无重量"
            }
        }
    }

    /**
     * Masks digits ahead of the last four. Input under 5 characters is returned as is. If the
     * built pattern finds no digit run of the expected shape, the text comes back unchanged.
     */
    private fun maskPhone(userPhone: String): String {
        val phoneLength = userPhone.length
        if (phoneLength < 11) {
            if (phoneLength < 5) {
                return userPhone
            } else {
                // For 5 to 10 characters, up to four digits right before the last four become
                // stars and hiddenFirstLength leading digits are kept through $1. For example, 8
                // digits "12345678" give (\d{0})\d{4}(\d{4}) and "****5678"; 10 digits
                // "1234567890" give (\d{2})\d{4}(\d{4}) and "12****7890"; 6 digits "123456" give
                // "**3456".
                val hiddenLength = phoneLength - 4
                val firstLength =
                    if (hiddenLength > 4) {
                        4
                    } else {
                        hiddenLength
                    }
                val hiddenFirstLength = hiddenLength - firstLength
                var replace = "$1"
                val regex =
                    "(\\d{" + hiddenFirstLength + "})\\d{" + (hiddenLength - hiddenFirstLength) + "}(\\d{4})"
                for (i in 0 until firstLength) {
                    replace += "*"
                }
                replace += "$2"
                return userPhone.replace(Regex(regex), replace)
            }
        }
        // From 11 characters on, the first three and last four are kept and the middle collapses
        // to exactly four stars: "13812345678" gives "138****5678", and a 12-digit number also
        // shows four stars.
        return userPhone.replace(
            Regex("(\\d{3})\\d{" + (phoneLength - 7) + "}(\\d{4})"), "$1****$2"
        )
    }

    private fun bindInsured(order: Order) {
        val insuredInfo = order.insured_info
        // declared_value is in cents: 12345 becomes 123.45, and the span covers "123.45元" between
        // start and end, leaving the brackets uncolored.
        if ((insuredInfo.declared_value) > 0) {
            // Text and spans are both cleared because the shared builder still holds the previous
            // order's content.
            builder.clear()
            builder.clearSpans()
            builder.append("已保价（价值")
            val start = builder.length
            val num = (insuredInfo.declared_value).toFloat() / 100
            builder.append(priceFormat.format(num))
                .append("元")
            val end = builder.length
            builder.append("）")
            builder.setSpan(priceColorSpan, start, end, 34)
            insuredText?.setTextColor(activity.resources.getColor(R.color.color_333333))
            insuredText?.text = builder
        } else {
            insuredText?.setTextColor(activity.resources.getColor(R.color.color_bbbbbb))
            insuredText?.text = "不保价"
        }
    }

    private fun bindRemark(order: Order) {
        // The text is written even when hidden, so an empty remark also clears the old one.
        markLayout?.visibility = if (TextUtils.isEmpty(order.remark)) View.GONE else View.VISIBLE
        markText?.text = order.remark
    }

    private fun bindInvoice(order: Order) {
        invoiceLayout?.let {
            // Handled only when invoiceLayout was found; visibility follows whether the title is
            // empty.
            it.visibility = if (TextUtils.isEmpty(order.invoice_title)) View.GONE else View.VISIBLE
            invoiceText!!.text = order.invoice_title
        }

    }

    private fun bindShopInfo(order: Order) {
        fetchNameText?.text = order.shop_name
        fetchAddressText?.text = order.shop_address
        val finishTime = order.finish_time
        // The call/route row stays visible when there is no finish time, when it is zero or less,
        // or when the order finished within 4 * 3600 = 14400 of the server's current time, which
        // is four hours when both are in seconds; a gap of 18000 hides it.
        fetchCallRouteLayout?.visibility =
            if (finishTime == null || finishTime <= 0 ||
                OrderTimeHelper.getCurrentServerTime() - finishTime <= 4 * 3600) {
                View.VISIBLE
            } else {
                View.GONE
            }
        // Reset first because a previous PENDING bind may have hidden the call button.
        fetchCallImage?.visibility = View.VISIBLE

        // Status overrides the time rule: PENDING hides only the call button, while CANCEL and
        // REASSIGN hide the whole call/route row.
        when (order.getOrderStatus()) {
            OrderStatus.PENDING -> {
                fetchCallImage?.visibility = View.GONE
            }
            OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                fetchCallRouteLayout?.visibility = View.GONE
            }
            else -> Unit
        }
        fetchCallImage?.let {
            // The tel URI is built at bind time from shop_phone; a failure to start the dialer is
            // swallowed.
            val tel = "tel:${order.shop_phone}"
            it.setOnClickListener { v ->
                StatUtils.recordEvent(v.context, "detailpg.shoptel click")
                try {
                    val intent = IntentUtils.getCallIntent(Uri.parse(tel))
                    activity.startActivity(intent)
                } catch (e: Exception) {
                }
            }
        }
        // Logs the click and opens the navigation screen with the whole order.
        fetchRouteImage?.setOnClickListener {
            StatUtils.recordEvent(it.context, "detailpg.shopnav click")
            val bean =
                MapNavigationBean()
            bean.address = order.shop_address
            bean.name = order.shop_name
            bean.latitude = order.shop_lat
            bean.longitude = order.shop_lng
            bean.state = 2
            MapNavigationGaoDeActivity.start(activity, order)
        }
        fetchOriginalAddressText?.let {
            val originalShopAddress = order.old_shop_address
            // The old shop address appears with its prefix only when it is non-empty.
            if (!TextUtils.isEmpty(originalShopAddress)) {
                it.visibility = View.VISIBLE
                it.text = "原地址：$originalShopAddress"
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Mirrors bindShopInfo for the customer, with the phone masked before display.
     */
    private fun bindSendInfo(order: Order, presenter: OrderPresenter) {
        sendNameText?.text = order.user_name
        //用户地址及电话
        sendPhoneText?.let {
            val userPhone = order.user_phone
            if (!TextUtils.isEmpty(userPhone)) {
                it.visibility = View.VISIBLE
                it.text = maskPhone(userPhone!!)
            } else {
                it.visibility = View.GONE
            }
        }
        sendAddressText?.text = order.user_address
        val finishTime = order.finish_time
        // Same four-hour finish-time rule and status overrides as the shop block.
        sendCallRouteLayout?.visibility =
            if (finishTime == null || finishTime <= 0 ||
                OrderTimeHelper.getCurrentServerTime() - finishTime <= 4 * 3600) {
                View.VISIBLE
            } else {
                View.GONE
            }

        sendCallImage?.visibility = View.VISIBLE

        when (order.getOrderStatus()) {
            OrderStatus.PENDING -> {
                sendCallImage?.visibility = View.GONE
            }
            OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                sendCallRouteLayout?.visibility = View.GONE
            }
            else -> Unit
        }
        // Dialing goes through CallHelper with the order id and the unmasked user_phone, not
        // through a tel intent built here.
        sendCallImage?.setOnClickListener {
            StatUtils.recordEvent(it.context, "detailpg.usertel click")
            CallHelper.call(
                activity,
                order.order_id, order.user_phone,
                "javaClass"
            )
        }
        sendRouteImage?.setOnClickListener {
            StatUtils.recordEvent(it.context, "detailpg.usernav click")
            val bean =
                MapNavigationBean()
            bean.address = order.user_address
            bean.name = order.user_name
            bean.latitude = order.user_lat
            bean.longitude = order.user_lng
            bean.state = 1
            MapNavigationGaoDeActivity.start(activity, order)
        }
        // The old customer address appears with its prefix only when it is non-empty.
        sendOriginalAddressText?.let {
            val oldUserAddress = order.old_user_address
            if (!TextUtils.isEmpty(oldUserAddress)) {
                it.visibility = View.VISIBLE
                it.text = "原地址：$oldUserAddress"
            } else {
                it.visibility = View.GONE
            }
        }
    }

}
