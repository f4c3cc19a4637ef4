/*
 * Shows the orders of one chosen day in four tabs (已完成, 已取消, 已改派, 货到付款), and each tab label
 * carries a count. initData sets up the title bar, sets the selected date to today, fills the
 * shared tabs list, wires the pager and the sliding tab to it, and then asks the presenter to load
 * using queryParams["date"] in yyyyMMdd form. The title's right button opens a calendar popup that
 * is built on first use. Picking a date only records it; confirming rebuilds the query date and
 * reloads. onHistoryLoaded closes the popup, updates the title text, stores the model, rewrites
 * the tab counts and tells the visible OrderHistoryFragment to load its orders.
 */
package com.solrodor.knight.order.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.calender.CalendarPopupWindow
import com.solrodor.commonui.calender.SFCalendarView
import com.solrodor.commonui.calender.listener.OnDateSelectedListener
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.models.OrderHistoryModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.adapter.MenuPagerAdapter
import com.solrodor.knight.order.presenter.OrderHistoryPresenter
import com.solrodor.knight.order.ui.history.OrderHistoryFragment
import com.solrodor.knight.order.view.OrderHistoryView
import com.solrodor.knight.util.StatUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.widget.sliding.TabAdapter
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import kotlinx.android.synthetic.main.activity_order_history_layout.*
import java.util.Calendar

/**
 * 历史订单
 */
class OrderHistoryActivity : BaseTitleActivity<OrderHistoryPresenter>(), OrderHistoryView {
    private lateinit var calendar: Calendar
    private lateinit var tabAdapter: TabAdapter<MenuBean>
    /**
     * The today fields and the selected fields hold the year, a 1-based month and the day of
     * month. onHistoryLoaded compares the two sets to decide whether the title reads 今天 or
     * dateLabel.
     */
    private var todayYear: Int = 0
    private var todayMonth: Int = 0
    private var todayDay: Int = 0
    private var selectedYear: Int = 0
    private var selectedMonth: Int = 0
    private var selectedDay: Int = 0
    /**
     * Holds the date as yyyyMMdd with zero-padded month and day. This is the value sent as
     * queryParams["date"].
     */
    private var selectedDate: String = ""
    /**
     * Holds the hyphenated form of the picked date. It stays null until onDateSelected runs.
     */
    private  var dateLabel:String?  = null

    /**
     * Assigned only in onHistoryLoaded. Other code can read it through getHistoryModel.
     */
    var model: MotherModel<OrderHistoryModel>? = null
        private set
    fun getHistoryModel() = model
    private val tabs: MutableList<MenuBean> = mutableListOf()
    private val pagerAdapter: MenuPagerAdapter = MenuPagerAdapter(supportFragmentManager)

    /**
     * These four objects are the same instances held in tabs. Changing their tip and then calling
     * tabAdapter.notifyChanged updates the tab labels in place.
     */
    private val completedMenu = MenuBean()
    private val canceledMenu = MenuBean()
    private val redistributeMenu = MenuBean()
    private val payMenu = MenuBean()
    /**
     * Only the "date" key is written here. The same map is reused for the error retry, so a retry
     * asks again for the last requested date.
     */
    private val queryParams: MutableMap<String, String> = HashMap()
    var calendarPopup: CalendarPopupWindow? = null
        private set

    override fun getLayoutId(): Int = R.layout.activity_order_history_layout

    override fun createPresenterProxy(): OrderHistoryPresenter? {
        return createPresenter()
    }

    override fun isTitleTransparent(): Boolean = true

    /**
     * The order of steps matters. calendar must exist before the today fields are read, and
     * initMenus must fill tabs before the pager and tab adapters are given it.
     */
    override fun initData() {
        StatusBarUtils.resetStatusBarMode(this)
        calendar = Calendar.getInstance()
        titleView.setTitleText("历史订单").setTitleColor(Color.WHITE)
        titleView.getmLeftView().setTextBg(R.drawable.icon_back_white)
        titleView.getmRightView().setText("今天")
        titleView.getmRightView().getmTextView().apply {
            textSize = 14f
            setTextColor(Color.WHITE)
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_down_white, 0)
            compoundDrawablePadding = 0
        }
        titleView.setRightClickListener(View.OnClickListener {
            StatUtils.recordEvent(it.context, "finishpg.today click")
            showCalendar()
            // The !! calls here rely on showCalendar having just created the popup on the first
            // click.
            calendarPopup!!.popWindow.isClippingEnabled = false
            calendarPopup!!.show(window.decorView)
            // 有导航栏时弹窗高度需减去导航栏高度
            if (DisplayUtils.hasNavigationBar(this@OrderHistoryActivity)) {
                // Sets the popup height to the window height minus the navigation bar. Passing -1
                // as the width to PopupWindow.update leaves the current width unchanged.
                val navigationBarHeight: Int = window.decorView.height - DisplayUtils.getNavigationBarHeight(this@OrderHistoryActivity)
                calendarPopup!!.popWindow.update(-1, navigationBarHeight)
            } else {
                calendarPopup!!.popWindow.update(-1, window.decorView.height)
            }
        })

        todayYear = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so 1 is added to get a month in the range 1 to 12.
        todayMonth = calendar.get(Calendar.MONTH) + 1
        todayDay = calendar.get(Calendar.DAY_OF_MONTH)

        selectedYear = todayYear
        selectedMonth = todayMonth
        selectedDay =  todayDay
        // Builds yyyyMMdd by padding single digits only. For example, month 3 becomes "03" and day
        // 12 stays "12".
        selectedDate = "" + todayYear
        selectedDate += if (todayMonth < 10) {
            "0$todayMonth"
        } else {
            todayMonth
        }
        selectedDate += if (todayDay < 10) {
            "0$todayDay"
        } else {
            todayDay
        }

        queryParams["date"] = selectedDate
        initMenus()
        setupViewPager()
        setupTabs()

        presenter?.loadFinishlist(queryParams, true)
    }

    /**
     * 初始化日历弹窗
     */
    private fun showCalendar() {
        if (null == calendarPopup) {
            calendarPopup = CalendarPopupWindow(this, titleView)

            val end: Long = System.currentTimeMillis()
            // Going back 89 days from now gives a 90-day window that includes today. The 1000L
            // makes the final multiplication use Long.
            val start: Long = end - 89 * 24 * 3600 * 1000L
            calendarPopup!!.setDateRange(start, end)
            // 设置当前的日期
            val year: Int = calendar.get(Calendar.YEAR)
            val month: Int = calendar.get(Calendar.MONTH) + 1
            val date: Int = calendar.get(Calendar.DATE)
            calendarPopup!!.setSelectedDate(year, month, date)

            calendarPopup!!.setOnDateSelectedListener(object : OnDateSelectedListener {
                override fun onNothingSelected() {
                }

                // Only records the pick; nothing is loaded until onConfirm. For example, month 3
                // and day 12 give a dateLabel ending in "-03-12".
                override fun onDateSelected(year: Int, month: Int, day: Int) {
                    selectedDay = day
                    selectedMonth = month
                    selectedYear = year

                    dateLabel = "$year-"
                    dateLabel  += if(month < 10){
                        "0$month"
                    }else{
                        month
                    }

                    dateLabel  += if(day < 10){
                        "-0$day"
                    }else{
                        "-$day"
                    }

                }

            })
            calendarPopup!!.setOnCalendarClickListener(object : SFCalendarView.OnCalendarClickListener {
                // Closes the popup without resetting the selected fields.
                override fun onCancel(view: View) {
                    calendarPopup!!.dismiss()
                }

                // Rebuilds selectedDate the same way initData does and reloads. The popup stays
                // open until onHistoryLoaded dismisses it.
                override fun onConfirm(view: View) {
                    selectedDate = "" + selectedYear
                    selectedDate += if (selectedMonth < 10) {
                        "0$selectedMonth"
                    } else {
                        selectedMonth
                    }
                    selectedDate += if (selectedDay < 10) {
                        "0$selectedDay"
                    } else {
                        selectedDay
                    }

                    queryParams["date"] = selectedDate
                    presenter?.loadFinishlist(queryParams, true)
                }

            })
        }

    }


    /**
     * The order of adding fixes the tab positions 0 to 3. Each tab starts with a count label of
     * "(0)" until data arrives.
     */
    private fun initMenus() {
        completedMenu.title = "已完成"
        completedMenu.action = "completed"
        completedMenu.tip = "(0)"
        tabs.add(completedMenu)

        canceledMenu.title = "已取消"
        canceledMenu.action = "canceled"
        canceledMenu.tip = "(0)"
        tabs.add(canceledMenu)

        redistributeMenu.title = "已改派"
        redistributeMenu.action = "resend"
        redistributeMenu.tip = "(0)"
        tabs.add(redistributeMenu)

        payMenu.title = "货到付款"
        payMenu.tip = "(0)"
        payMenu.action = "pay"
        tabs.add(payMenu)

        pagerAdapter.setMenus(tabs)
    }

    private fun setupViewPager() {
        mViewPager.adapter = pagerAdapter
    }

    private fun setupTabs() {
        tabAdapter = object : TabAdapter<MenuBean>() {
            // Sets padding by position: the first tab gets 24dp on the left, the last tab gets
            // 24dp on the right, and the others get 15dp on both sides. With four tabs, positions
            // 1 and 2 get 15dp on each side.
            override fun createTabView(parent: ViewGroup, position: Int): View {
                var convertView = View.inflate(parent.context, R.layout.item_order_history_tab_layout, null)
                val titleTextView: TextView = convertView.findViewById(R.id.item_tab_1_text)
                val tipTextView: TextView = convertView.findViewById(R.id.item_tab_2_text)
                val item  = tabAdapter.getItem(position)
                val leftSpace = DensityUtils.dp2px(parent.context, 24f)
                val space = DensityUtils.dp2px(parent.context, 15f)
                if(position == 0){
                    convertView.setPadding(leftSpace,0,space,0)
                }else if(position == count - 1){
                    convertView.setPadding(space,0,leftSpace,0)
                }else{
                    convertView.setPadding(space,0,space,0)
                }
                if (item != null) {
                    titleTextView.text = item.title
                    tipTextView.text = item.tip
                }
                return convertView
            }

            // Redraws text from the current MenuBean. This is how updated counts reach the tabs. A
            // selected tab is bold and white; other tabs use the 80% alpha color.
            override fun updateTabView(view: View, position: Int, selected: Boolean) {
                val titleTextView: TextView = view.findViewById(R.id.item_tab_1_text)
                val tipTextView: TextView = view.findViewById(R.id.item_tab_2_text)
                val item = tabAdapter.getItem(position)
                if (item != null) {
                    titleTextView.text = item.title
                    tipTextView.text = item.tip
                    titleTextView.paint.isFakeBoldText = selected
                    tipTextView.paint.isFakeBoldText = selected
                    titleTextView.setTextColor(resources.getColor(if (selected) R.color.white else R.color.color_ffffff_alpha_80))
                    tipTextView.setTextColor(resources.getColor(if (selected) R.color.white else R.color.color_ffffff_alpha_80))
                }
            }

        }

        // Binds the tab strip to the pager, fills it with the shared tabs list, and selects the
        // first tab.
        mSlidingTab.setAdapter(tabAdapter).setViewPager(mViewPager)
        tabAdapter.setItems(tabs)
        mSlidingTab.setCurrentTabSmooth(0, false)
    }


    override fun createPresenter(): OrderHistoryPresenter? {
        return OrderHistoryPresenter(this, this)
    }

    companion object {
        /**
         * 启动
         */
        fun launch(context: Context) {
            val intent: Intent = Intent(context, OrderHistoryActivity::class.java)
            context.startActivity(intent)
        }
    }



    /**
     * The retry button repeats the request with the current queryParams.
     */
    override fun onHistoryError() {
        showError(R.drawable.icon_empty_failed, "网络连接失败，请重新加载", View.OnClickListener {
            presenter?.loadFinishlist(queryParams, true)
        })
    }

    override fun onHistoryLoaded(model: MotherModel<OrderHistoryModel>?) {
        // Closes the calendar once a load has come back, including the load started by onConfirm.
        calendarPopup?.let {
            if (it.isShowing()) {
                it.dismiss()
            }
        }
        titleView?.let {
            // Shows 今天 when the selected fields match today; otherwise it shows dateLabel.
            if(todayDay == selectedDay && todayMonth == selectedMonth && todayYear == selectedYear){
                it.getmRightView().setText("今天")
            }else {
                it.getmRightView().setText(dateLabel)
            }

        }

        this.hideError()
        // The model is stored before the current fragment is asked to load its orders.
        this.model = model
        val data = model?.data
        if (data != null) {
            // Each count follows the same rule: a null or empty list gives "(0)", and a list of 7
            // entries gives "(7)".
            completedMenu.tip = if (null == data.compelte_order_list) {
                "(0)"
            } else if (data.compelte_order_list.isNotEmpty()) {
                "(${data.compelte_order_list.size})"
            } else {
                "(0)"
            }

            canceledMenu.tip = if (null == data.cancel_order_list) {
                "(0)"
            } else if (data.cancel_order_list.isNotEmpty()) {
                "(${data.cancel_order_list.size})"
            } else {
                "(0)"
            }

            redistributeMenu.tip = if (null == data.redistribute_order_list) {
                "(0)"
            } else if (data.redistribute_order_list.isNotEmpty()) {
                "(${data.redistribute_order_list.size})"
            } else {
                "(0)"
            }

            payMenu.tip = if (null == data.not_online_pay_order_list) {
                "(0)"
            } else if (data.not_online_pay_order_list.isNotEmpty()) {
                "(${data.not_online_pay_order_list.size})"
            } else {
                "(0)"
            }
            // Runs only when data is non-null. Otherwise the tabs keep their previous counts.
            tabAdapter.notifyChanged()
        }


        // Only the fragment currently shown by the pager is told to load its orders.
        if (pagerAdapter != null && pagerAdapter.getCurrentFragment() is OrderHistoryFragment) {
            (pagerAdapter.getCurrentFragment() as OrderHistoryFragment).loadOrders()
        }

    }
}
