/*
 * Renders one Order into a detail card. createView inflates the layout and keeps its child views
 * in nullable fields, and bind then fills those views section by section from the Order.
 * createView has to run first: every bind step reaches its views through safe calls, so it does
 * nothing while a field is still null. The same views can be bound again with another Order, so
 * each step resets the visibility, colours and listeners it may have changed earlier. The
 * DecimalFormat, the SpannableStringBuilder and the colour span are created once and reused across
 * binds.
 */
package com.solrodor.knight.order.detail

import android.annotation.SuppressLint
import android.net.Uri
import android.text.Spannable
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
import com.solrodor.knight.models.RewardInfo
import com.solrodor.knight.navigation.MapNavigationGaoDeActivity
import com.solrodor.knight.order.display.OrderStatus
import com.solrodor.knight.order.ui.activity.OrderStatusActivity
import com.solrodor.knight.views.LabelLayout
import com.solrodor.knight.util.CallHelper
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.IntentUtils
import java.text.DecimalFormat

/**
 * The activity is used for inflating, resources, colours, starting screens and placing calls;
 * every view field stays null until createView runs.
 */
class OrderDetailView(val activity: BaseActivity<*>) {
    private var fetchNoText: TextView? = null
    private var stateText: TextView? = null
    private var tagLayout: LabelLayout? = null

    private var tipText: TextView? = null
    private var insuredValueText: TextView? = null
    private var incomeLayout: LinearLayout? = null
    private var incomeTypeText: TextView? = null
    private var incomeText: TextView? = null
    private var weightText: TextView? = null
    private var weightMarkText: TextView? = null
    private var packageLayout: LinearLayout? = null
    private var markLayout: RelativeLayout? = null
    private var markText: TextView? = null
    private var insuredLayout: RelativeLayout? = null
    private var insuredText: TextView? = null

    private var addressFetchNameText: TextView? = null
    private var fetchCallRouteLayout: LinearLayout? = null
    private var fetchRouteImg: ImageView? = null
    private var fetchCallImg: ImageView? = null
    private var fetchInfoText: TextView? = null
    private var fetchOriginalAddressText: TextView? = null

    private var addressSendNameText: TextView? = null
    private var sendCallRouteLayout: LinearLayout? = null
    private var sendRouteImg: ImageView? = null
    private var sendCallImg: ImageView? = null
    private var sendInfoText: TextView? = null
    private var sendOriginalAddressText: TextView? = null

    /**
     * Formats amounts after raw values are divided down: at most two decimals, with trailing zeros
     * dropped, so 12.50 prints as 12.5 and 12.00 as 12.
     */
    private val decimalFormat by lazy {
        DecimalFormat("#######.##")
    }
    /**
     * Shared by every bindInsured call and refilled in place, so it must be cleared of text and
     * spans before each use.
     */
    private val builder by lazy {
        SpannableStringBuilder()
    }
    /**
     * A single span instance that is attached to the builder again on each insured bind, after
     * clearSpans has removed it.
     */
    private val priceColorSpan by lazy {
        ForegroundColorSpan(
            activity.resources.getColor(
                R.color.color_F94C09
            )
        )
    }

    /**
     * 手机号打星逻辑
     */
    private fun maskPhone(phone: String): String {
        // With eleven or more characters, the regex keeps the first three and last four digits and
        // puts exactly four stars in place of the middle, whatever its length; a 12-digit value
        // loses five middle digits to four stars. The pattern matches digits only, so a value with
        // any other character comes back unchanged.
        if (phone.length >= 11) {
            return phone.replace("(\\d{3})\\d{${phone.length - 7}}(\\d{4})".toRegex(), "$1****$2")
        } else if (phone.length >= 5) {
            // With five to ten characters, starCount is the number of characters before the last
            // four, capped at four.
            val starCount = if (phone.length - 4 >= 4) {
                4
            } else {
                phone.length - 4
            }

            var start = ""
            val ready = phone.length - 4

            // startCount leading digits are kept, then endCount digits, which always equals
            // starCount, are starred. Length 7 gives ready 3, startCount 0 and endCount 3, so
            // 1234567 becomes ***4567. Length 10 keeps two leading digits, then four stars, then
            // the last four.
            val startCount = ready - starCount
            val endCount = ready - startCount
            val starStart = "(\\d{$startCount})"

            // Builds the star string, one star for each starred digit.
            val iterator = IntRange(0, starCount - 1).iterator()
            while (iterator.hasNext()) {
                iterator.next()
                start += "*"
            }

            return phone.replace("$starStart\\d{$endCount}(\\d{4})".toRegex(), "$1$start$2")
        } else {
            // Values shorter than five characters are shown as they are.
            return phone
        }
    }

    private fun bindWeightAndIncome(model: Order) {
        val mIncomeTypeText = incomeTypeText
        val orderStatus = model.order_status

        // Cancelled and completed orders label the amount as actual income (实际收入); every other
        // status labels it as estimated (预计收入).
        if (orderStatus == OrderStatus.CANCEL.code ||
            orderStatus == OrderStatus.COMPLETE.code
        ) {
            mIncomeTypeText?.text = "实际收入"
        } else {
            mIncomeTypeText?.text = "预计收入"
        }

        val rewardInfo: RewardInfo? = model.reward_info
        // settlement_reward is divided by 100, so 1250 shows as 12.5. Without reward_info, the
        // amount keeps whatever text an earlier bind set.
        if (rewardInfo != null) {
            val settlementReward = rewardInfo.settlement_reward

            incomeText?.text = decimalFormat.format(settlementReward.toFloat() / 100)
        }

        weightText?.apply {
            // Both branches set size, colour and boldness because the same TextView is reused. A
            // positive weight is divided by 1000, so 1500 shows as 1.5; otherwise a grey "暂无重量"
            // placeholder is shown.
            if (model.weight > 0) {

                textSize = 18f
                setTextColor(activity.resources.getColor(R.color.color_333333))
                paint.isFakeBoldText = true

                text = decimalFormat.format(
                    (model.weight.toFloat() / 1000)
                )

            } else {
                textSize = 16f
                setTextColor(activity.resources.getColor(R.color.color_BBBBBB))
                paint.isFakeBoldText = false
                text = "暂无重量"
            }
        }

        // The weight mark appears only next to a real weight value.
        weightMarkText?.visibility = if (model.weight > 0) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    private fun bindProducts(model: Order) {
        val mPackageLayout = packageLayout
        if (mPackageLayout != null) {

            val childCount = mPackageLayout.childCount
            val dataList = model.dish_info
            if (dataList != null && dataList.size > 0) {
                val dataCount = dataList.size

                // Inflates missing rows, or removes surplus rows from the front, so the child
                // count equals the list size before rows are bound by index; existing rows are
                // reused rather than rebuilt.
                if (dataCount > childCount) {
                    val addCount = dataCount - childCount
                    for (index in 0 until addCount) {
                        // The row is inflated without a parent, so addView gives it LinearLayout
                        // default params, which is what makes the LinearLayout.LayoutParams cast
                        // below succeed.
                        val addView = View.inflate(
                            activity,
                            R.layout.item_order_detail_product_layout,
                            null
                        )
                        mPackageLayout.addView(addView)
                    }
                } else if (dataCount < childCount) {
                    mPackageLayout.removeViews(0, childCount - dataCount)
                }

                for (index in 0 until dataCount) {
                    val productInfo = dataList[index]

                    val childAt = mPackageLayout.getChildAt(index)

                    val mNameText =
                        childAt.findViewById<TextView>(R.id.order_detail_product_name_text)
                    val mNumText =
                        childAt.findViewById<TextView>(R.id.order_detail_product_num_text)
                    // Colour and right-side visibility are reset every time because this row may
                    // earlier have been the grey placeholder.
                    mNameText.setTextColor(activity.resources.getColor(R.color.color_333333))

                    val mRightLayout =
                        childAt.findViewById<LinearLayout>(R.id.order_detail_product_right_layout)
                    mRightLayout.visibility = View.VISIBLE
                    val params = childAt.layoutParams as LinearLayout.LayoutParams
                    // The first row sits flush at the top; each later row gets a 7dp gap above it.
                    if (index == 0) {
                        params.topMargin = 0
                    } else {
                        params.topMargin = DensityUtils.dp2px(activity, 7f).toInt()
                    }

                    childAt.layoutParams = params

                    // A null entry keeps its row and margin, but its texts stay as they were.
                    if (productInfo != null) {
                        // Measures the width of the quantity text. The name gets that width plus
                        // 17dp as right padding so it doesn't run under the quantity, and the
                        // right block is pulled left by the same width through a negative margin.
                        // The right block's parent must be a RelativeLayout for that params cast
                        // to succeed.
                        val numTextPaddingRight = mNumText.paint.measureText("x   ${productInfo.number}")
                        mNameText.setPadding(
                            0,
                            0,
                            Math.round(
                                numTextPaddingRight +
                                    DensityUtils.dp2px(activity, 17) + 0.5f
                            ),
                            0
                        )

                        val mRightLayoutParams =
                            mRightLayout.layoutParams as RelativeLayout.LayoutParams
                        mRightLayoutParams.leftMargin = -Math.round(numTextPaddingRight + 0.5f)
                        mRightLayout.layoutParams = mRightLayoutParams

                        mNameText.text = productInfo.dish_detail
                        mNumText.text = productInfo.number
                    }
                }
            } else {
                // With no products, the list is rebuilt as one placeholder row: the quantity side
                // is hidden and the name shows a grey "暂无描述".
                mPackageLayout.removeAllViews()
                val addView = View.inflate(
                    activity,
                    R.layout.item_order_detail_product_layout,
                    null
                )
                mPackageLayout.addView(addView)
                val mNameText =
                    addView.findViewById<TextView>(R.id.order_detail_product_name_text)
                val mRightLayout =
                    addView.findViewById<LinearLayout>(R.id.order_detail_product_right_layout)
                mRightLayout.visibility = View.GONE

                mNameText.text = "暂无描述"
                mNameText.setTextColor(activity.resources.getColor(R.color.color_BBBBBB))
            }
        }
    }

    private fun bindTopInfo(model: Order, stateType: Int?) {
        fetchNoText?.apply {

            text = model.order_index

            // Pickup label: a source and an index give "source index"; a missing source falls back
            // to the index alone, or to "暂无取货号" when the index is empty too; a source without an
            // index shows the source alone. This overwrites the order_index text set just above.
            var sourceName = model.source_name
            var orderIndex = model.order_index

            if (!TextUtils.isEmpty(sourceName) && !TextUtils.isEmpty(orderIndex)) {
                sourceName = "$sourceName $orderIndex"
            } else if (TextUtils.isEmpty(sourceName)) {
                sourceName = if (!TextUtils.isEmpty(orderIndex)) {
                    orderIndex
                } else {
                    "暂无取货号"
                }
            }

            text = sourceName
        }

        stateText?.apply {

            // The listener captures this model, so every bind replaces it. A tap records a stat
            // event and opens the status screen only when feed_back is present.
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    StatUtils.recordEvent(v.context,"detailpg.orderdetial click")

                    val orderFeedBack = model.feed_back
                    if (orderFeedBack != null) {
                        OrderStatusActivity.start(activity, orderFeedBack)
                    }
                }
            })
        }

        // The state entry is shown only when no stateType is passed.
        stateText?.visibility = if (stateType == null) {
            View.VISIBLE
        } else {
            View.GONE
        }

        tagLayout?.setLabels(model.labs)

        insuredValueText?.apply {
            // insured_price is in hundredths, so 2550 shows as 25.5; zero or a negative value
            // hides the line.
            if (model.insured_price <= 0) {
                visibility = View.GONE
            } else {
                visibility = View.VISIBLE
                val insuredPrice = model.insured_price * 1.0 / 100
                text = "物品已保价，金额${decimalFormat.format(insuredPrice)}元"
            }
        }
    }

    private fun bindInsured(model: Order) {
        val insuredInfo = model.insured_info
        builder.apply {
            // Text and spans are cleared first, because the shared builder still holds the
            // previous order's string.
            if (insuredInfo.declared_value > 0) {
                clear()
                clearSpans()
                append("已保价（价值")
                // start and end bracket the amount plus 元, so only that part is coloured. For
                // example, declared_value 10000 produces 已保价（价值100元） with 100元 highlighted.
                val start = length
                append(decimalFormat.format(insuredInfo.declared_value.toFloat() / 100))
                    .append("元")
                val end = length
                append("）")
                setSpan(
                    priceColorSpan,
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )

                insuredText?.setTextColor(activity.resources.getColor(R.color.color_333333))
                insuredText?.text = this
            } else {
                // Without a declared value, a grey "不保价" is shown, and the colour is reset for
                // reuse.
                insuredText?.setTextColor(activity.resources.getColor(R.color.color_bbbbbb))
                insuredText?.text = "不保价"
            }
        }
    }

    private fun bindRemark(model: Order) {
        // The remark block is shown only for a non-empty remark; its text is set in either case.
        markLayout?.visibility = if (!TextUtils.isEmpty(model.remark)) {
            View.VISIBLE
        } else {
            View.GONE
        }

        markText?.text = model.remark
    }

    /**
     * Records a stat event, then starts a call intent for the given tel: URI. Any exception from
     * starting the activity is caught and dropped, so the tap then does nothing.
     */
    class TelClickListener(private val tel: String, private val owner: OrderDetailView, private val order: Order) : View.OnClickListener{

        override fun onClick(v: View) {
            StatUtils.recordEvent(v.context,"detailpg.shoptel click")
            try {
                owner.activity.startActivity(IntentUtils.getCallIntent(Uri.parse(tel)))
            } catch (e: Exception) {

            }
        }
    }

    private fun bindShopInfo(model: Order) {
        addressFetchNameText?.text = model.shop_address
        // The call and route row is hidden once finish_time is positive and more than 14400 has
        // passed on the server clock, in the units getCurrentServerTime returns. For example, an
        // order finished at 1000 is hidden when the server time is 15401.
        if (null != model.finish_time
            && model.finish_time > 0L
            && OrderTimeHelper.getCurrentServerTime() - model.finish_time > 14400
        ) {
            fetchCallRouteLayout?.visibility = View.GONE
        } else {
            fetchCallRouteLayout?.visibility = View.VISIBLE
        }
        // The call icon is reset before the status check so that a hidden icon from an earlier
        // PENDING bind doesn't persist. The status cases override the time check: cancelled or
        // reassigned orders hide the whole row, and pending orders hide only the call button.
        fetchCallImg?.visibility = View.VISIBLE
        when (getOrderStatus(model)) {
            OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                fetchCallRouteLayout?.visibility = View.GONE
            }
            OrderStatus.PENDING -> {
                fetchCallImg?.visibility = View.GONE
            }
            else -> {
            }
        }
        // Dials the unmasked shop_phone; only the displayed text goes through maskPhone.
        fetchCallImg?.setOnClickListener(TelClickListener("tel:" + model.shop_phone,this,model))

        // Records a stat event and opens the navigation screen, passing it the whole order.
        fetchRouteImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StatUtils.recordEvent(v.context,"detailpg.shopnav click")

                val bean = MapNavigationBean()
                bean.address = model.shop_address
                bean.name = model.shop_name
                bean.latitude = model.shop_lat
                bean.longitude = model.shop_lng
                bean.state = 2
                MapNavigationGaoDeActivity.start(activity,model)
            }
        })
        fetchInfoText?.text = "寄件：${model.shop_name}  ${maskPhone(model.shop_phone)}"

        // The original-address line is shown only when old_shop_address is non-empty.
        val oldAddress = model.old_shop_address
        if (!TextUtils.isEmpty(oldAddress)) {
            fetchOriginalAddressText?.apply {
                visibility = View.VISIBLE
                text = "原地址：$oldAddress"
            }
        } else {
            fetchOriginalAddressText?.visibility = View.GONE
        }
    }

    /**
     * Mirrors bindShopInfo for the recipient, with the same 14400 cutoff and the same status rules
     * for the call and route row.
     */
    private fun bindUserInfo(model: Order) {
        addressSendNameText?.text = model.user_address
        val finishTime = model.finish_time
        if (null != finishTime
            && finishTime > 0L
            && OrderTimeHelper.getCurrentServerTime() - finishTime > 14400
        ) {
            sendCallRouteLayout?.visibility = View.GONE
        } else {
            sendCallRouteLayout?.visibility = View.VISIBLE
        }
        sendCallImg?.visibility = View.VISIBLE
        when (getOrderStatus(model)) {
            OrderStatus.CANCEL, OrderStatus.REASSIGN -> {
                sendCallRouteLayout?.visibility = View.GONE
            }
            OrderStatus.PENDING -> {
                sendCallImg?.visibility = View.GONE
            }
            else -> {
            }
        }

        sendRouteImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StatUtils.recordEvent(v.context,"detailpg.usernav click")

                val bean = MapNavigationBean()
                bean.address = model.user_address
                bean.name = model.user_name
                bean.latitude = model.user_lat
                bean.longitude = model.user_lng
                bean.state = 1
                MapNavigationGaoDeActivity.start(activity,model)
            }
        })
        sendCallImg?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                StatUtils.recordEvent(v.context,"detailpg.usertel click")
                // Places the call through CallHelper with the order id and the full, unmasked
                // user_phone.
                CallHelper.instance.call(activity, model.order_id, model.user_phone, "javaClass")
            }
        })
        sendInfoText?.text = "收件：${model.user_name}  ${maskPhone(model.user_phone)}"

        val oldAddress = model.old_user_address
        if (!TextUtils.isEmpty(oldAddress)) {
            sendOriginalAddressText?.apply {
                visibility = View.VISIBLE
                text = "原地址：$oldAddress"
            }
        } else {
            sendOriginalAddressText?.visibility = View.GONE
        }
    }

    /**
     * Inflates with a null root and finds every child view once, storing each in its field. An id
     * missing from the layout leaves its field null, and the bind steps that use it are skipped.
     * Must run before bind.
     */
    @SuppressLint("InflateParams")
    fun createView(): View {
        val rootView = LayoutInflater.from(activity).inflate(R.layout.order_detail_jifu_layout, null)

        fetchNoText = rootView.findViewById(R.id.order_detail_fetch_no_text)
        stateText = rootView.findViewById(R.id.order_detail_state_text)
        tagLayout = rootView.findViewById(R.id.order_detail_tag_layout)

        tipText = rootView.findViewById(R.id.tip_text)
        insuredValueText = rootView.findViewById(R.id.order_detail_insured_value_text)
        incomeLayout = rootView.findViewById(R.id.incomeLayout)
        incomeTypeText = rootView.findViewById(R.id.incomeTypeText)
        incomeText = rootView.findViewById(R.id.order_detail_income_text)
        weightText = rootView.findViewById(R.id.order_detail_weight_text)
        weightMarkText = rootView.findViewById(R.id.order_detail_weight_mark_text)
        packageLayout = rootView.findViewById(R.id.order_detail_package_layout)
        markLayout = rootView.findViewById(R.id.order_detail_mark_layout)
        markText = rootView.findViewById(R.id.order_detail_mark_text)
        insuredLayout = rootView.findViewById(R.id.order_detail_insured_layout)
        insuredText = rootView.findViewById(R.id.order_detail_insured_text)
        addressFetchNameText = rootView.findViewById(R.id.order_detail_address_fetch_name_text)
        fetchCallRouteLayout = rootView.findViewById(R.id.fetchCallRouteLayout)
        fetchRouteImg = rootView.findViewById(R.id.order_detail_fetch_route_img)
        fetchCallImg = rootView.findViewById(R.id.order_detail_fetch_call_img)
        fetchInfoText = rootView.findViewById(R.id.order_detail_fetch_info_text)
        fetchOriginalAddressText = rootView.findViewById(R.id.order_detail_fetch_original_address_text)
        addressSendNameText = rootView.findViewById(R.id.order_detail_address_send_name_text)
        sendCallRouteLayout = rootView.findViewById(R.id.sendCallRouteLayout)
        sendRouteImg = rootView.findViewById(R.id.order_detail_send_route_img)
        sendCallImg = rootView.findViewById(R.id.order_detail_send_call_img)
        sendInfoText = rootView.findViewById(R.id.order_detail_send_info_text)
        sendOriginalAddressText = rootView.findViewById(R.id.order_detail_send_original_address_text)

        return rootView
    }

    /**
     * Runs each section's bind in turn. Each section writes only its own views, so no section
     * depends on another's result; listeners are replaced so that taps use this model.
     */
    fun bind(model: Order, stateType: Int?) {
        bindTopInfo(model, stateType)
        bindWeightAndIncome(model)
        bindProducts(model)
        bindInsured(model)
        bindRemark(model)
        bindShopInfo(model)
        bindUserInfo(model)
    }

}
