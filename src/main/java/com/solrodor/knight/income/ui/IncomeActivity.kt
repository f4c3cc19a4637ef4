/*
 * Shows the courier's daily income: a horizontal strip of recent dates, a summary for the selected
 * day, and a paged list of order income rows. initData wires the views and calls loadHomeData,
 * whose HomeListener fills the date strip (selecting its last entry) and the first page of today's
 * orders. Clicking a date updates selectedTimeIndex, currentDate, headerTitle and queryDate,
 * resets pageIndex to 1 and calls requestDetail; onLoadMore raises pageIndex and reuses queryDate.
 * The shared detail listener replaces the list on page 1, appends on later pages, and steps
 * pageIndex back on failure. Pressing an order row fills a floating breakdown card via bindDetail
 * and animates it in; releasing or scrolling hides it.
 */
package com.solrodor.knight.income.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.preference.PreferenceManager
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.RuleActivity
import com.solrodor.knight.income.task.AwardIncomeListTask
import com.solrodor.knight.income.task.IncomeHomeDetailTask
import com.solrodor.knight.income.task.IncomeHomeTask
import com.solrodor.knight.models.AwardItemData
import com.solrodor.knight.models.AwardModel
import com.solrodor.knight.models.IncomeHomeDetailModel
import com.solrodor.knight.models.IncomeHomeModel
import com.solrodor.knight.models.IncomeItemDetail
import com.solrodor.knight.models.IncomeTimeData
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.NumberFormatter
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.views.AwardPopup
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Runs with no presenter and no title bar, and acts as the refresh listener of the order list,
 * where only load-more does any work.
 */
class IncomeActivity : BaseTitleActivity<LifecycleCallback?>(), PullToRefreshListener.OnRefreshListener {
    companion object {
        /**
         * Shared Launcher, so callers open this screen without building the Intent themselves.
         */
        val launcher = Launcher()
    }

    override fun getLayoutId(): Int = R.layout.activity_income_layout

    /**
     * Default shared preferences, read and written here only for the one-time award hint flag.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Both are built lazily by showAddWorkError on the first non-empty reward response and reused
     * for later taps.
     */
    private var awardDialog: AwardPopup? = null
    private var awardAdapter: BaseListAdapter<AwardItemData>? = null

    /**
     * Created in initTasks; loadHomeData reads them, so initTasks must run first.
     */
    private lateinit var homeTask: IncomeHomeTask
    private lateinit var homeListener: KnightOnSubscriberListener<IncomeHomeModel>

    /**
     * One task and one listener serve every page and every date; requestDetail rewrites the task's
     * form params before each send.
     */
    private lateinit var homeDetailTask: IncomeHomeDetailTask
    private lateinit var homeDetailListener: KnightOnSubscriberListener<IncomeHomeDetailModel>

    override fun createPresenter(): LifecycleCallback? = null

    override fun hasTitle(): Boolean = false

    /**
     * The date strip's adapter; a row is highlighted when its position equals selectedTimeIndex.
     */
    private lateinit var timeAdapter: BaseListAdapter<IncomeTimeData>
    private lateinit var timeLayoutManager: LinearLayoutManager

    /**
     * Holds mixed rows: a String header, IncomeItemDetail orders, or a bare Any() placeholder when
     * a day has no orders; ItemViewTypeResolver maps each kind to a layout.
     */
    private lateinit var adapter: MultiTypeAdapter<Any>

    /**
     * Adapter position of the highlighted date: set to the last index when home data arrives and
     * to the clicked position on a date click.
     */
    private var selectedTimeIndex = 0
    /**
     * Server time is in seconds, so it is multiplied by 1000 for Date; the detail listener reads
     * this to label the day as today, yesterday or a month/day.
     */
    private var currentDate: Date = Date(OrderTimeHelper.getCurrentServerTime() * 1000)

    /**
     * Formats the action_date request parameter and parses every date string in the models.
     */
    private var apiDateFormat = SimpleDateFormat("yyyyMMdd")

    private val displayDateFormat = SimpleDateFormat("MM月dd日")

    /**
     * Backing list for the first page; cleared and rebuilt on every page-1 response and on home
     * load.
     */
    private val listItems: ArrayList<Any> = arrayListOf();

    /**
     * Scratch list for a later page: cleared, filled and passed to adapter.addData.
     */
    private val pageItems: ArrayList<Any> = arrayListOf()

    /**
     * Screen Y where the breakdown card should sit above the pressed row; computed after layout
     * and used as the start of the show animation and the end of the hide animation.
     */
    private var topOffset: Int = 0
    /**
     * topOffset minus 5dp, so the card slides up 5dp while fading in.
     */
    private var targetTranslationY = 0
    /**
     * True from ACTION_DOWN on an order row until ACTION_UP or a list scroll; the delayed show
     * checks it so a quick tap or a scroll never reveals the card.
     */
    private var touchPressed = false

    /**
     * Month/day label inserted as the first row of page 1; empty until home data loads or a date
     * is clicked.
     */
    private var headerTitle: String = ""
    /**
     * Date sent with each detail request: today's server date at start, replaced by a clicked
     * date, and reused by onLoadMore.
     */
    private var queryDate: String = apiDateFormat.format(Date(OrderTimeHelper.getCurrentServerTime() * 1000))


    /**
     * One-based page number; 1 means the response replaces the list, anything higher means it is
     * appended.
     */
    private var pageIndex = 1

    /**
     * Starts at 125dp and is recomputed by bindDetail from measured text widths.
     */
    private var cardWidth: Int = 0
    /**
     * Both are only ever raised with Math.max, so the card keeps the widest label and price
     * measured during the activity's lifetime.
     */
    private var maxLabelWidth: Int = 0
    private var maxPriceWidth: Int = 0

    /**
     * Order matters: initLayout, initDetailAdapter and initTasks set the lateinit fields that
     * bindRecyclerView and loadHomeData read.
     */
    override fun initData() {
        StatusBarUtils.resetStatusBarMode(this)
        cardWidth = DensityUtils.dp2px(this, 125f)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // On API 19 and above the title bar's top margin equals the status bar height; below that
        // it is 0.
        val layout = findViewById<RelativeLayout>(ResourceIds.ViewIds.incomeTitleLayout)
        val params = layout.layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            params.topMargin = StatusBarUtils.getStatusBarHeight(this)
        } else {
            params.topMargin = 0
        }
        findViewById<RelativeLayout>(ResourceIds.ViewIds.incomeTitleLayout).layoutParams = params
        // On API 19 and above the back view grows by the status bar height so it still spans the
        // title area.
        val backViewParams = findViewById<View>(ResourceIds.ViewIds.backView).layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            backViewParams.height += StatusBarUtils.getStatusBarHeight(this)
        }
        findViewById<View>(ResourceIds.ViewIds.backView).layoutParams = backViewParams
        val backImg = findViewById<ImageView>(ResourceIds.ViewIds.backImg)
        backImg.setOnClickListener {
            finish()
        }
        //奖励金额显示
        val isAward = prefs.getBoolean("is_show_award", true)
        findViewById<LinearLayout>(ResourceIds.ViewIds.mAwardLayout).visibility = if (isAward) View.VISIBLE else View.GONE
        if (isAward) {
            prefs.edit().putBoolean("is_show_award", false).apply()
        }
        //奖励金额查询
        findViewById<ImageView>(ResourceIds.ViewIds.awardImg).setOnClickListener {
            StatUtils.recordEvent(this, "incomepg.rewardbtn click")
            findViewById<LinearLayout>(ResourceIds.ViewIds.mAwardLayout).visibility = View.GONE
            showAwardList()
        }
        //当月收入
        findViewById<LinearLayout>(ResourceIds.ViewIds.monthIncomeLayout).setOnClickListener {
            StatUtils.recordEvent(this, "incomepg.monthlybtn click")
            MonthIncomeActivity.start(this)
        }
        initLayout()
        initDetailAdapter()
        initTasks()
        bindRecyclerView()
        loadHomeData()
    }

    //加载头部
    private fun loadHomeData() {
        homeListener.context = this
        homeListener.isShowLoading = true
        RequestManager.getInstance().send(homeTask).onResult(homeListener)
    }


    /**
     * 显示奖励列表
     */
    private fun showAwardList() {
        val task = AwardIncomeListTask()
        task.tag = className
        val listener = object : KnightOnSubscriberListener<AwardModel>(this) {
            override fun onfailure(t: Throwable?) {}

            override fun onsuccess(model: MotherModel<AwardModel>?) {
                // The response can arrive after the activity starts finishing; touching the popup
                // then is skipped.
                if (isFinishing) return
                if (model?.data == null || model.data.reward.isNullOrEmpty()) {
                    ToastManager.getInstance().show("暂无奖励金", Gravity.CENTER)
                } else {
                    showAddWorkError()
                    awardAdapter?.data = model.data.reward
                    // Fixed list height of three 118dp rows, e.g. 354dp becomes 1062px at density
                    // 3, whatever the reward count.
                    awardDialog?.setListHeight(3 * DensityUtils.dp2px(this@IncomeActivity, 118f))
                    awardDialog?.showAtLocation(window.decorView, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
        listener?.isShowLoading = true
        RequestManager.getInstance().send(task).onResult(listener)
    }

    /**
     * Creates the popup and its adapter on first use and attaches the adapter on every call;
     * showAwardList calls it before setting data.
     */
    private fun showAddWorkError() {
        if (awardDialog == null) {
            awardDialog = AwardPopup(this)
        }
        if (awardAdapter == null) {
            awardAdapter = object : BaseListAdapter<AwardItemData>(this, R.layout.item_award_layout) {
                override fun bindItem(viewHolderKt: CommonViewHolder, data: AwardItemData, viewType: Int, position: Int) {
                    // Each row is 105dp tall when it has no params yet, and gets 13dp left, right
                    // and bottom margins either way.
                    val lps = if (viewHolderKt.itemView.layoutParams == null) {
                        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this@IncomeActivity, 105f))
                    } else {
                        viewHolderKt.itemView.layoutParams as RecyclerView.LayoutParams
                    }
                    lps.leftMargin = DensityUtils.dp2px(this@IncomeActivity, 13f)
                    lps.rightMargin = lps.leftMargin
                    lps.bottomMargin = lps.leftMargin
                    viewHolderKt.itemView.layoutParams = lps

                    // Selected state is set only when subject equals "1".
                    viewHolderKt.itemView.isSelected = "1" == data.subject
                    val nameText = viewHolderKt.findView(R.id.item_award_name) as TextView
                    val tipText = viewHolderKt.findView(R.id.item_award_tip) as TextView
                    val priceText = viewHolderKt.findView(R.id.item_award_price) as TextView
                    val decimalPriceText = viewHolderKt.findView(R.id.item_award_decimal_price) as TextView
                    val timeText = viewHolderKt.findView(R.id.item_award_time) as TextView
                    val flag = viewHolderKt.findView(R.id.item_award_flag) as TextView
                    nameText.text = data.subject_desc
                    tipText.text = data.subject_tip

                    // Amount is in cents; 12345 gives 123.45, above 99.0, so the integer part uses
                    // 17sp with the smaller paddings, while 5000 gives 50.0 and uses 23sp.
                    val price = data.amount.toDouble() / 100
                    val priceStrTemp = NumberFormatter.formatCents(data.amount)
                    // The formatted string is split at the dot: "123.45" puts "123" in priceText
                    // and ".45" in the decimal view, which is hidden when there is no dot.
                    priceText.text = priceStrTemp.split(".")[0]
                    priceText.textSize = if (price > 99.0) 17f else 23f
                    val topOffset = if (price > 99.0) {
                        flag.setPadding(0, DensityUtils.dp2px(this@IncomeActivity, 3f), 0, 0)
                        DensityUtils.dp2px(this@IncomeActivity, 5f)
                    } else {
                        flag.setPadding(0, DensityUtils.dp2px(this@IncomeActivity, 5f), 0, 0)
                        DensityUtils.dp2px(this@IncomeActivity, 9f)
                    }
                    decimalPriceText.setPadding(0, topOffset, 0, 0)
                    decimalPriceText.visibility = if (priceStrTemp.contains(".")) {
                        decimalPriceText.text = "." + priceStrTemp.split(".")[1]
                        View.VISIBLE
                    } else View.GONE

                    // Calendar.MONTH is zero-based, hence +1; month 3, day 5 shows "03-05" with
                    // both parts zero-padded.
                    val date = apiDateFormat.parse(data.date)
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    val m = calendar.get(Calendar.MONTH) + 1
                    val d = calendar.get(Calendar.DAY_OF_MONTH)
                    timeText.text = "${if (m < 10) "0${m}" else m.toString()}-${if (d < 10) "0${d}" else d.toString()}"
                }
            }
        }
        awardDialog?.setAdapter(awardAdapter!!)
    }

    /**
     * Horizontal and reversed, so item 0 sits at the right edge and later items extend leftwards.
     */
    private fun initLayout() {
        timeLayoutManager = LinearLayoutManager(this)
        timeLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        timeLayoutManager.reverseLayout = true
    }

    /**
     * 绘制返回日期和数据
     */
    private fun initDetailAdapter() {
        // Shows order count, month.day with only the day padded (month 3, day 5 gives "3.05") and
        // a one-character weekday; the else branch covers Saturday.
        timeAdapter = object : BaseListAdapter<IncomeTimeData>(this, R.layout.item_income_time_layout) {
            override fun bindItem(viewHolderKt: CommonViewHolder, data: IncomeTimeData, viewType: Int, position: Int) {
                val dateText = viewHolderKt.findView(R.id.item_date_text) as TextView
                val weekText = viewHolderKt.findView(R.id.item_week_text) as TextView
                val orderCountText = viewHolderKt.findView(R.id.item_order_count_text) as TextView

                orderCountText.text = data.order_num.toString() + "单"
                viewHolderKt.itemView.isSelected = selectedTimeIndex == position
                dateText.paint.isFakeBoldText = selectedTimeIndex == position
                weekText.paint.isFakeBoldText = selectedTimeIndex == position
                // Date and weekday texts are filled only when the row has a non-empty date string.
                if (!TextUtils.isEmpty(data.date)) {
                    val date = apiDateFormat.parse(data.date)
                    val calendar = Calendar.getInstance()
                    calendar.time = date
                    val m = calendar.get(Calendar.MONTH)
                    val d = calendar.get(Calendar.DAY_OF_MONTH)
                    dateText.text = "${(m + 1)}.${if (d < 10) "0${d}" else d.toString()}"
                    weekText.text = when (calendar.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.SUNDAY -> "日"
                        Calendar.MONDAY -> "一"
                        Calendar.TUESDAY -> "二"
                        Calendar.WEDNESDAY -> "三"
                        Calendar.THURSDAY -> "四"
                        Calendar.FRIDAY -> "五"
                        else -> "六"
                    }
                }
                // Updates the selection state first, redraws the strip so the highlight moves,
                // then restarts paging at 1 and requests that date's first 30 orders.
                viewHolderKt.itemView.setOnClickListener {
                    selectedTimeIndex = position
                    currentDate = apiDateFormat.parse(data.date)
                    val calendar = Calendar.getInstance()
                    calendar.time = currentDate
                    val m1 = calendar.get(Calendar.MONTH)
                    val d1 = calendar.get(Calendar.DAY_OF_MONTH)
                    headerTitle = "${(m1 + 1)}月${if (d1 < 10) "0${d1}" else d1.toString()}日"
                    // refresh the date list so the new selection is drawn
                    notifyDataSetChanged()
                    pageIndex = 1
                    // A null date is sent as an empty string.
                    queryDate = data.date ?: ""
                    requestDetail(queryDate, pageIndex.toString(), "30")
                }
            }
        }

        // Branches on the row's data type, in step with the codes ItemViewTypeResolver returns.
        adapter = object : MultiTypeAdapter<Any>(this, ItemViewTypeResolver()) {
            override fun bindItem(viewHolderKt: CommonViewHolder, data: Any, viewType: Int, position: Int) {
                if (data is IncomeItemDetail) {
                    viewHolderKt.itemView.setOnClickListener { StatUtils.recordEvent(this@IncomeActivity, "incomepg.card click") }
                    val orderText = viewHolderKt.findView(R.id.item_order_resource_text) as TextView
                    val addressText = viewHolderKt.findView(R.id.item_address_text) as TextView
                    val timeText = viewHolderKt.findView(R.id.item_time_text) as TextView
                    val incomeText = viewHolderKt.findView(R.id.item_order_income_text) as TextView
                    val itemView = viewHolderKt.findView<View>(R.id.item_view)
                    val orderSource = data.order_source
                    val orderIndex = data.order_index
                    // Both source and index present gives "source index"; only one present gives
                    // that one; neither gives the no-pickup-number text.
                    val src = "${if (orderSource.isNullOrEmpty() || orderIndex.isNullOrEmpty()) {
                        if (orderSource.isNullOrEmpty()) {
                            if (orderIndex.isNullOrEmpty()) "暂无取货号" else orderIndex
                        } else orderSource
                    } else "$orderSource $orderIndex"}"

                    orderText.text = src
                    addressText.text = data.user_address
                    // A null finish_time is formatted as 0.
                    timeText.text = "${OrderTimeHelper.formatHourMinute(data.finish_time?.toLong()
                            ?: 0L)} 完成"
                    data.amount
                    // Cents divided by 100 before formatting, e.g. 1250 becomes 12.5.
                    val incomeNum = data.amount.toDouble() / 100
                    incomeText.text = NumberFormatter.formatTwoDecimals(incomeNum)
                    //长按金额点击事件
                    itemView.setOnTouchListener { v, event ->
                        v.parent.requestDisallowInterceptTouchEvent(true)
                        // On press: record the row's screen position, fill the card, then after
                        // layout place it 10dp above the row and right-aligned with a 12dp margin;
                        // e.g. screen 1080, cardWidth 300, 12dp at density 3 gives leftMargin 744.
                        if (event.action == MotionEvent.ACTION_DOWN) {
                            touchPressed = true
                            val location = intArrayOf(0, 0)
                            itemView.getLocationOnScreen(location)
                            bindDetail(data)
                            val lps = findViewById<CardView>(ResourceIds.ViewIds.mCardView).layoutParams as RelativeLayout.LayoutParams
                            findViewById<CardView>(ResourceIds.ViewIds.mCardView).post {
                                topOffset = location[1] - findViewById<CardView>(ResourceIds.ViewIds.mCardView).height -
                                        DensityUtils.dp2px(this@IncomeActivity, 10f)
                                lps.leftMargin = DisplayUtils.getScreenWidth(this@IncomeActivity) -
                                        cardWidth - DensityUtils.dp2px(this@IncomeActivity, 12f)
                                lps.width = cardWidth
                                findViewById<CardView>(ResourceIds.ViewIds.mCardView).layoutParams = lps
                            }
                            // Shows the card 50ms after the press, only if the finger is still
                            // down and no scroll has cleared touchPressed.
                            findViewById<CardView>(ResourceIds.ViewIds.mCardView).postDelayed({
                                if (touchPressed) {
                                    findViewById<CardView>(ResourceIds.ViewIds.mCardView).visibility = View.VISIBLE
                                    val topMargin = lps.topMargin
                                    PushLogger.error("topMargin -> $topMargin top -> ${findViewById<CardView>(ResourceIds.ViewIds.mCardView).top}")
                                    showCard(findViewById(ResourceIds.ViewIds.mCardView))
                                }
                            }, 50L)
                        }
                        // On release: hand interception back to the parent, clear the press flag,
                        // and animate the card out if it is showing.
                        if (event.action == MotionEvent.ACTION_UP) {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                            touchPressed = false
                            if (findViewById<CardView>(ResourceIds.ViewIds.mCardView).visibility == View.VISIBLE) {
                                hideCard(findViewById(ResourceIds.ViewIds.mCardView))
                            }
                        }
                        true
                    }
                } else if (data is String) {
                    // Header rows are the String label, sized full width by content height.
                    val lp = if (viewHolderKt.itemView.layoutParams == null) {
                        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    } else viewHolderKt.itemView.layoutParams
                    viewHolderKt.itemView.layoutParams = lp
                    (viewHolderKt.itemView as TextView).text = data
                } else {
                    // Any other data is the empty placeholder, filling the list with the no-income
                    // message and image.
                    val lp: RecyclerView.LayoutParams = if (viewHolderKt.itemView.layoutParams == null) {
                        RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    } else viewHolderKt.itemView.layoutParams as RecyclerView.LayoutParams
                    viewHolderKt.itemView.layoutParams = lp
                    (viewHolderKt.findView(R.id.tv_empty) as TextView).text = "暂无收入业绩"
                    (viewHolderKt.findView(R.id.img_empty) as ImageView).setImageResource(R.drawable.icon_image_empty_income)
                }
            }
        }
    }

    /**
     * 绘制点击金额的结果
     */
    private fun showCard(view: View) {
        // Vertical placement comes entirely from translationY: e.g. topOffset 900 with 5dp at
        // density 3 animates 900 to 885 while alpha goes 0 to 1 over 200ms.
        view.clearAnimation()
        targetTranslationY = topOffset - DensityUtils.dp2px(this, 5f)
        PushLogger.error("show : from -> $topOffset to -> $targetTranslationY")

        val showAnim = ObjectAnimator.ofFloat(view, "translationY", topOffset.toFloat(), targetTranslationY.toFloat())
        val fadeInAnim = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val set = AnimatorSet()
        set.play(showAnim).with(fadeInAnim)
        set.duration = 200L
        set.start()
    }

    /**
     * 隐藏收入详细信息
     */
    private fun hideCard(view: View) {
        // Animates from the current translationY back to topOffset while fading out; the listener
        // sets the card GONE at the end.
        view.clearAnimation()
        PushLogger.error("dismiss : to -> $topOffset")
        val hideAnim = ObjectAnimator.ofFloat(view, "translationY", topOffset.toFloat())
        val fadeOutAnim = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f)
        val set = AnimatorSet()
        set.play(hideAnim).with(fadeOutAnim)
        set.addListener(DismissAnimatorListener(view))
        set.duration = 200L
        set.start()
    }

    /**
     * Tags both tasks with the class name; the detail listener is shared by date clicks and
     * load-more.
     */
    private fun initTasks() {
        homeTask = IncomeHomeTask()
        homeTask.tag = className
        homeListener = HomeListener(this)

        homeDetailTask = IncomeHomeDetailTask()
        homeDetailTask.tag = className
        homeDetailListener = object : KnightOnSubscriberListener<IncomeHomeDetailModel>(this) {

            // Steps pageIndex back so the next load-more asks for the same page again; page 1 is
            // never decremented.
            override fun onfailure(t: Throwable?) {
                if (pageIndex > 1) {
                    pageIndex--
                }
                if (!isFinishing)
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).finishLoad(5)
            }

            // Error view and load footer are cleared before the null-data check, so they end even
            // when the response has no data.
            override fun onsuccess(model: MotherModel<IncomeHomeDetailModel>?) {
                if (!isFinishing) {
                    hideError()
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).finishLoad(8)
                }
                if (model?.data == null) {
                    return
                }
                val data = model.data
                // total_amount is a string in cents; unparsable or missing counts as 0.
                val income = (data.total_amount?.toDoubleOrNull() ?: 0.0)
                findViewById<TextView>(ResourceIds.ViewIds.incomeText).text = NumberFormatter.formatTwoDecimals(income / 100)
                val calendar = Calendar.getInstance()
                // currentDate starts as today and is set when a date row is clicked.
                calendar.time = currentDate
                // dayDiff receives seconds; 0 labels today, -1 yesterday, anything else a
                // month/day label.
                val orderTime = calendar.timeInMillis / 1000
                val diff = OrderTimeHelper.dayDiff(orderTime)
                val dayStr = when (diff) {
                    0 -> "今天"
                    -1 -> "昨天"
                    else -> {
                        val m = calendar.get(Calendar.MONTH)
                        val d = calendar.get(Calendar.DAY_OF_MONTH)
                        "${(m + 1)}月${if (d < 10) "0${d}" else d.toString()}日"
                    }
                }
                findViewById<TextView>(ResourceIds.ViewIds.orderCountText).text = "$dayStr" + "共" + "${data.order_num}单"
                // Load-more stays enabled only when a full 30-row page came back, the same count
                // requestDetail sends as per_page; a shorter page is treated as the last.
                if (data.order_list?.size ?: 0 >= 30) {
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).allowLoad = true
                } else {
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).allowLoad = false
                }
                // Page 1 rebuilds the list: an empty result becomes one placeholder row, otherwise
                // the header is followed by the orders; later pages append orders with no header,
                // and an empty later page appends nothing.
                if (pageIndex == 1) {
                    listItems.clear()
                    if (data.order_list.isNullOrEmpty()) {
                        listItems.add(Any())
                        adapter.data = listItems
                    } else {
                        data.order_list?.run {
                            listItems.add(headerTitle)
                            listItems.addAll(this)
                        }
                        adapter.data = listItems
                    }
                } else {
                    pageItems.clear()
                    data.order_list?.run {
                        pageItems.addAll(this)
                    }
                    adapter.addData(pageItems)
                }
            }
        }
    }

    /**
     * Pull-to-refresh is turned off, so only load-more calls back into this activity.
     */
    private fun bindRecyclerView() {
        findViewById<RecyclerView>(ResourceIds.ViewIds.mDateRecyclerView).layoutManager = timeLayoutManager
        findViewById<RecyclerView>(ResourceIds.ViewIds.mDateRecyclerView).adapter = timeAdapter
        findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).adapter = adapter
        findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).allowRefresh = false
        findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).onRefreshListener = this
        // Any move in the order list hides the card at once, without animation, and clears
        // touchPressed so a pending delayed show is skipped; returning false lets scrolling go on.
        findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).pullableRecyclerView.recyclerView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_MOVE) {
                touchPressed = false
                findViewById<CardView>(ResourceIds.ViewIds.mCardView).visibility = View.GONE
            }
            false
        }
    }

    /**
     * Never reached while allowRefresh is false.
     */
    override fun onRefresh(pullToRefreshListener: PullToRefreshListener?) {}

    /**
     * Raised before the request; the failure callback lowers it again.
     */
    override fun onLoadMore(pullToRefreshListener: PullToRefreshListener?) {
        pageIndex++
        requestDetail(queryDate, pageIndex.toString(), "30")
    }

    /**
     * 日期筛选
     */
    private fun requestDetail(date: String, page: String, perPage: String) {
        homeDetailTask.formParams["action_date"] = date
        homeDetailTask.formParams["page_index"] = page
        homeDetailTask.formParams["per_page"] = perPage
        homeDetailListener.isShowLoading = true
        homeDetailListener.context = this
        RequestManager.getInstance().send(homeDetailTask).onResult(homeDetailListener)
    }

    /**
     * 点击长按金额进入具体详情
     */
    private fun bindDetail(detailModel: IncomeItemDetail) {
        cardWidth = DensityUtils.dp2px(this, 125f)
        val count = findViewById<TableLayout>(ResourceIds.ViewIds.incomeLayout).childCount
        if (count > 1) {
            findViewById<TableLayout>(ResourceIds.ViewIds.incomeLayout).removeViews(1, count - 1)

        }
        val totalCountText = findViewById<TextView>(ResourceIds.ViewIds.total_count)
        totalCountText.text = "￥${NumberFormatter.formatCents(detailModel.amount)}"
        val nameWidth = findViewById<TextView>(ResourceIds.ViewIds.totalName).paint.measureText("总计")
        val priceWidth = findViewById<TextView>(ResourceIds.ViewIds.total_count).paint.measureText("￥${NumberFormatter.formatCents(detailModel.amount)}")
        maxLabelWidth = Math.max(nameWidth.toInt(), maxLabelWidth)
        maxPriceWidth = Math.max(priceWidth.toInt(), maxPriceWidth)

        val list = detailModel.detail
        if (!list.isNullOrEmpty()) {
            list.forEach {
                val amVF = View.inflate(this@IncomeActivity, R.layout.item_income_detail_amount_layout, null)
                val itemLp = TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(this@IncomeActivity, 23f))
                itemLp.topMargin = DensityUtils.dp2px(this@IncomeActivity, 3f)
                itemLp.bottomMargin = DensityUtils.dp2px(this@IncomeActivity, 3f)
                val itemNameText = amVF.findViewById<TextView>(R.id.item_name)
                val itemPriceText = amVF.findViewById<TextView>(R.id.item_price)
                itemNameText.text = it.item_desc
                val itemNameWidth = itemNameText.paint.measureText(it.item_desc)
                val itemPriceWidth: Float
                // Nonzero amounts, negative included, show a light price; zero shows the
                // not-earned text in gray.
                if (it.item_amount > 0 || it.item_amount < 0) {
                    itemNameText.setTextColor(resources.getColor(R.color.color_e6e6e6))
                    itemPriceText.setTextColor(resources.getColor(R.color.color_e6e6e6))
                    itemPriceText.text = "￥${NumberFormatter.formatCents(it.item_amount)}"
                    itemPriceWidth = itemPriceText.paint.measureText(itemPriceText.text.toString())
                } else {
                    itemNameText.setTextColor(resources.getColor(R.color.color_999999))
                    itemPriceText.setTextColor(resources.getColor(R.color.color_999999))
                    itemPriceText.text = "未获得"
                    itemPriceWidth = itemPriceText.paint.measureText(itemPriceText.text.toString())
                }
                maxLabelWidth = Math.max(itemNameWidth.toInt(), maxLabelWidth)
                maxPriceWidth = Math.max(itemPriceWidth.toInt(), maxPriceWidth)
                findViewById<TableLayout>(ResourceIds.ViewIds.incomeLayout).addView(amVF, itemLp)
            }
        }
        // e.g. widest label 120px plus widest price 90px plus 50dp at density 3 (150px) gives
        // 360px.
        cardWidth = maxLabelWidth + maxPriceWidth + DensityUtils.dp2px(this@IncomeActivity, 50f)
        val fl = findViewById<CardView>(ResourceIds.ViewIds.mCardView)
        // INVISIBLE rather than GONE so the card is laid out and has a height for the posted
        // measurement while staying unseen until the delayed show.
        fl.visibility = View.INVISIBLE
    }

    /**
     * 首页收入加载
     */
    inner class HomeListener(context: Context) : KnightOnSubscriberListener<IncomeHomeModel>(context) {
        override fun onfailure(t: Throwable?) = showError(R.drawable.icon_empty_failed, "加载失败，请重试", RetryClickListener())
        override fun onsuccess(model: MotherModel<IncomeHomeModel>?) {
            if (isFinishing) return
            hideError()
            if (model?.data == null) {
                return
            }
            val data = model.data
            if (!data!!.order_num_list.isNullOrEmpty()) {
                // The list's last entry is the default selected day; its date builds headerTitle
                // and its index becomes selectedTimeIndex.
                val itemToday = data.order_num_list!!.last()
                val date = apiDateFormat.parse(itemToday?.date)
                val calendar = Calendar.getInstance()
                calendar.time = date
                val m = calendar.get(Calendar.MONTH)
                val d = calendar.get(Calendar.DAY_OF_MONTH)
                headerTitle = "${(m + 1)}月${if (d < 10) "0${d}" else d.toString()}日"
                selectedTimeIndex = data.order_num_list!!.lastIndex
                timeAdapter.data = data.order_num_list!!
            }
            if (data.today_detail != null) {
                val todayData = data.today_detail!!
                val income = (todayData.total_amount?.toDoubleOrNull() ?: 0.0)
                findViewById<TextView>(ResourceIds.ViewIds.incomeText).text = NumberFormatter.formatTwoDecimals(income / 100)
                findViewById<TextView>(ResourceIds.ViewIds.orderCountText).text = "今天共${todayData.order_num}单"
                // Same 30-row rule as the detail listener decides whether load-more is allowed.
                if (todayData.order_list.orEmpty().size >= 30) {
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).allowLoad = true
                } else {
                    findViewById<PullToRefreshRecyclerView>(ResourceIds.ViewIds.mRecyclerView).allowLoad = false
                }
                // Rebuilt like a page-1 detail response: one placeholder when empty, otherwise the
                // header followed by the orders.
                listItems.clear()
                if (todayData.order_list.isNullOrEmpty()) listItems.add(Any())
                else todayData.order_list?.run {
                    listItems.add(headerTitle)
                    listItems.addAll(this)
                }
                adapter.data = listItems
            }
            if (!TextUtils.isEmpty(data.incomerules_url)) {
                findViewById<ImageView>(ResourceIds.ViewIds.ruleImg).setOnClickListener(RuleClickListener(data.incomerules_url!!))
            }
        }

        /**
         * Reloads the home request from the error view's retry button.
         */
        inner class RetryClickListener : View.OnClickListener {
            override fun onClick(v: View?) = loadHomeData()
        }

        /**
         * Opens the rule page with the returned path appended to a fixed base address and a fade
         * transition.
         */
        inner class RuleClickListener(val url: String) : View.OnClickListener {
            override fun onClick(v: View?) {
                RuleActivity.start(this@IncomeActivity, "https://rules.example/$url")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }
    }

    /**
     * Hides the card once the hide animation ends; a cancelled animation leaves its visibility
     * unchanged.
     */
    class DismissAnimatorListener(val view: View) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animation: Animator?) {}
        override fun onAnimationEnd(animation: Animator?) { view.visibility = View.GONE }
        override fun onAnimationCancel(animation: Animator?) {}
        override fun onAnimationStart(animation: Animator?) {}
    }

    /**
     * typeOf maps a row's data type to a code and typeAt maps that code to a layout, so both must
     * use the same three codes; unknown codes fall back to the empty layout.
     */
    class ItemViewTypeResolver : ViewTypeResolver<Any> {
        override fun typeOf(position: Int, data: Any?): Int {
            return when (data) {
                is IncomeItemDetail -> 1
                is String -> 3
                else -> 2
            }
        }

        override fun typeAt(type: Int): Int = when (type) {
            1 -> R.layout.item_income_layout
            2 -> R.layout.base_empty_layout
            3 -> R.layout.item_income_title_layout
            else -> R.layout.base_empty_layout
        }
    }

    /**
     * Starts this activity from any Context.
     */
    class Launcher {
        fun start(context: Context) {
            context.startActivity(Intent(context, IncomeActivity::class.java))
        }
    }
}
