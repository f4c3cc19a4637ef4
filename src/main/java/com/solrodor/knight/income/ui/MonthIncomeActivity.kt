/*
 * Fetches the month income summary and fills in order counts, totals and date ranges for this
 * month and the previous one. initLayout sends a MonthIncomeListTask through RequestManager. The
 * success callback writes every value into the views. On failure an error view appears, and
 * clicking it runs initLayout again with a fresh task. The date labels come from the server clock,
 * not the device clock.
 */
package com.solrodor.knight.income.ui

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.income.task.MonthIncomeListTask
import com.solrodor.knight.models.MonthIncomeModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.OrderTimeHelper
import java.text.DecimalFormat
import java.util.Calendar
import java.util.Date

class MonthIncomeActivity : BaseTitleActivity<LifecycleCallback>() {

    /**
     * No grouping and at most two fraction digits, with trailing zeros dropped, so 123.40 prints
     * as 123.4 and 123.00 as 123.
     */
    private val priceFormat = DecimalFormat("#######.##")

    private fun initLayout() {
        MonthIncomeListTask().apply {
            setTAG(className)
            RequestManager.getInstance().execute(this).subscribe(object : KnightOnSubscriberListener<MonthIncomeModel>(this@MonthIncomeActivity) {
                override fun onfailure(t: Throwable?) {
                    this@MonthIncomeActivity.showError(R.drawable.icon_empty_failed, "加载失败，请重试", View.OnClickListener {
                        initLayout()
                    })
                }

                override fun onsuccess(model: MotherModel<MonthIncomeModel>?) {
                    // Skips all view updates when the response arrives after the activity has
                    // started closing.
                    if (isFinishing) return

                    hideError()
                    model?.data?.let {
                        findViewById<TextView>(ResourceIds.ViewIds.mCurrentCountTv).text = "${it.this_month_order_num}单"
                        findViewById<TextView>(ResourceIds.ViewIds.mLastCountTv).text = "${it.last_month_order_num}单"

                        // A missing total counts as zero. Both totals are divided by 100 below, so
                        // 12345 shows as 123.45 and 0 shows as 0.
                        val currentPrice = it.this_month_total_amount ?: 0
                        val lastPrice = it.last_month_total_amount ?: 0
                        findViewById<TextView>(ResourceIds.ViewIds.mCurrentPriceTv).text = priceFormat.format(currentPrice / 100.0)
                        findViewById<TextView>(ResourceIds.ViewIds.mLastPriceTv).text = priceFormat.format(lastPrice / 100.0)

                        // Scaled by 1000 into the milliseconds that Date expects.
                        val serverTime = OrderTimeHelper.getCurrentServerTime() * 1000
                        val cal = Calendar.getInstance()
                        cal.time = Date(serverTime)
                        val month = cal.get(Calendar.MONTH)
                        val day = cal.get(Calendar.DAY_OF_MONTH)
                        // Calendar.MONTH is zero-based, hence the +1: month index 2 is labelled
                        // 3.01. On the first day only that start is shown; from day 2 on the label
                        // runs up to today.
                        findViewById<TextView>(ResourceIds.ViewIds.mCurrentTimeTv).text = if (day > 1)  "${month + 1}.01-今天" else "${month + 1}.01"
                        // Stepping back one month also rolls the year, so January yields month
                        // index 11. A day past the shorter month's end is clamped, so the 31st
                        // becomes the end of February.
                        cal.add(Calendar.MONTH, -1)
                        val lastMonth = cal.get(Calendar.MONTH)
                        // The real length of that month is used, so a leap-year February gives
                        // 2.01-2.29 and April gives 4.01-4.30.
                        val lastMonthDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                        findViewById<TextView>(ResourceIds.ViewIds.mLastTimeTv).text = "${lastMonth + 1}.01-${lastMonth + 1}.$lastMonthDay"
                    }
                }
            }.apply {
                // Makes the listener show its loading indicator while this request runs.
                setShowLoading(true)
            })
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_month_income_layout

    /**
     * No presenter is used; this screen calls RequestManager directly.
     */
    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun initData() {
        titleView.setTitle("月度业绩")
        titleView.setBackgroundColor(resources.getColor(R.color.color_F7F7F7))
        initLayout()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MonthIncomeActivity::class.java))
        }
    }
}
