/*
 * Shows the courier's credit balance and the list of orders still waiting for payment, and lets
 * each order be paid. onCreate builds the views and an adapter chain over the shared toPayOrders
 * list, then schedules the first requestCreditHome call. CreditHomeCallback fills the credit
 * header and refills toPayOrders from the response, or shows the error view when there is nothing
 * to list. Paying a row runs PayOrderGoodsTask, stores the returned type in payType and opens
 * ShunShouFuActivity. onActivityResult reads payType to pick the message, and onResume reloads the
 * data whenever the screen comes back into view.
 */
package com.solrodor.knight.collectpayment

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.TransitionDrawable
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.EmptyWrapperAdapter
import com.solrodor.commonui.widget.recyclerview.HeaderFooterAdapter
import com.solrodor.commonui.widget.recyclerview.PullToRefreshListener
import com.solrodor.commonui.widget.recyclerview.PullToRefreshRecyclerView
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.deposit.ui.DepositActivity
import com.solrodor.knight.global.RuleActivity
import com.solrodor.knight.models.CreditHomeModel
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.models.ToPayOrderModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.PayOrderGoodsTask
import com.solrodor.knight.rxservices.CredithomeTask
import com.solrodor.knight.util.OrderTimeHelper
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.dns.RequestManager
import com.solrodor.widget.loadingstate.LoadingStateLayout

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class CollectPaymentActivity : BaseActivity<LifecycleCallback>(), PullToRefreshListener.OnRefreshListener {

    lateinit var parentContainer: RelativeLayout
    lateinit var titleView: RelativeLayout
    lateinit var backView: ImageView
    lateinit var midTitleView: TextView
    lateinit var paymentDetail: TextView

    lateinit var recyclerview: PullToRefreshRecyclerView
    lateinit var headerFooterAdapter: HeaderFooterAdapter
    lateinit var errorView: View
    lateinit var btnRetry: View
    lateinit var creditAbout: TextView
    lateinit var creditAva: TextView
    lateinit var creditTotal: TextView
    lateinit var increaseLimit: TextView //提升额度

    /**
     * Amounts are shown with at most two fraction digits, no trailing zeros and no grouping, so
     * 10.0 prints "10" and 12.5 prints "12.5".
     */
    private val amountFormat = DecimalFormat("#######.##")

    companion object LAUNCHER {
        // Opens the screen with no extras; everything it shows is loaded over the network.
        fun start(activity: Activity) {
            val intent = Intent(activity, CollectPaymentActivity::class.java)
            activity.startActivity(intent)
        }
    }


    // region ---- 重写父类方法-----------
    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }


    /**
     * Pull-to-refresh reloads silently: false means no loading indicator, because the pull gesture
     * already shows progress.
     */
    override fun onRefresh(pullToRefresh: PullToRefreshListener?) {
        requestCreditHome(false)
    }

    /**
     * Left empty because loading more is switched off in onCreate.
     */
    override fun onLoadMore(pullToRefresh: PullToRefreshListener?) {
    }
    // endregion


    private var payType: String? = null
    /**
     * Only results for ShunShouFuActivity.REQUEST_CODE with non-null data are handled, and
     * resultCode is not checked. payType holds the type from the last pay response: "1" shows the
     * payment-success dialog, "2" shows the binding toast, and any other value shows nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ShunShouFuActivity.REQUEST_CODE && data !== null) {
            if ("1" == payType) {
                DialogHelper.showTitledSingleButtonDialog(this, "支付成功！", "额度恢复可能会有延迟，请耐心等待", "知道了", R.color.color_333333, DismissClickListener.DISMISS_LISTENER).show()
            } else if ("2" == payType) {
                ToastManager.getInstance().showToast("顺手付绑定成功")
            }
        }
    }
    /**
     * The item adapter is given this list once. CreditHomeCallback clears and refills it in place
     * and then notifies the adapter, so the reference is never reassigned.
     */
    val toPayOrders = java.util.ArrayList<ToPayOrderModel>()
    /**
     * Skips the first onResume because onCreate already schedules the initial load; every later
     * resume refreshes.
     */
    private var firstResume = true


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.resetStatusBarMode(this)
        setContentView(R.layout.activity_collectpayment)
        parentContainer = findViewById(R.id.parent)
        titleView = findViewById(R.id.rl_titleview)
        backView = findViewById(R.id.iv_back)
        backView.setOnClickListener({
            finish()
        })
        midTitleView = findViewById(R.id.tv_midtitle)
        paymentDetail = findViewById(R.id.tv_payment_detail)
        paymentDetail.setOnClickListener { view -> CollectPaymentDetailActivity.start(this)}
        // On API 19 and up the title bar is pushed down by the status bar height so it does not
        // sit under the status bar.
        var layoutparams: RelativeLayout.LayoutParams = titleView.layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            layoutparams.topMargin = StatusBarUtils.getStatusBarHeight(this)
        } else {
            layoutparams.topMargin = 0
        }
        titleView.layoutParams = layoutparams

        recyclerview = findViewById<PullToRefreshRecyclerView>(R.id.recyclerview)
        recyclerview.pullableRecyclerView.setBackgroundColor(resources.getColor(R.color.white))


        // Both flags live outside the listener so they persist between scroll events.
        // lastCanScrollUp makes the animations run only when the state flips, not on every scroll.
        var canScrollUp = false
        var lastCanScrollUp = false
        recyclerview.pullableRecyclerView.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // canScrollVertically(-1) is true once the list has moved away from its top.
                canScrollUp = recyclerView!!.canScrollVertically(-1)
                // When the list leaves the top, the title bar and container fade from the dark
                // colour to white, the text fades from white to dark grey, and the back icon
                // cross-fades.
                if (canScrollUp && !lastCanScrollUp) {
                    // top to scroll
                    val titleAnim = ObjectAnimator.ofInt(titleView, "backgroundColor", resources.getColor(R.color.color_262B3C), resources.getColor(R.color.color_ffffff))
                    val contAnim = ObjectAnimator.ofInt(parentContainer, "backgroundColor", resources.getColor(R.color.color_262B3C), resources.getColor(R.color.color_ffffff))
                    val midAnim = ObjectAnimator.ofInt(midTitleView, "textColor", resources.getColor(R.color.color_ffffff), resources.getColor(R.color.color_333333))
                    val detailAnim = ObjectAnimator.ofInt(paymentDetail, "textColor", resources.getColor(R.color.color_ffffff), resources.getColor(R.color.color_333333))
                    // A new TransitionDrawable is inflated on every flip, so startTransition
                    // always begins from its first layer.
                    val backDrawable = resources.getDrawable(R.drawable.back_transition_white2black) as TransitionDrawable
                    backView.setImageDrawable(backDrawable)
                    titleAnim.duration = 300
                    contAnim.duration = 300
                    midAnim.duration = 300
                    detailAnim.duration = 300
                    // ArgbEvaluator blends each colour channel separately. Without it, ofInt would
                    // interpolate the packed int and pass through unrelated colours.
                    titleAnim.setEvaluator(ArgbEvaluator())
                    contAnim.setEvaluator(ArgbEvaluator())
                    midAnim.setEvaluator(ArgbEvaluator())
                    detailAnim.setEvaluator(ArgbEvaluator())
                    titleAnim.repeatCount = 0
                    contAnim.repeatCount = 0
                    midAnim.repeatCount = 0
                    detailAnim.repeatCount = 0
                    titleAnim.start()
                    contAnim.start()
                    midAnim.start()
                    detailAnim.start()
                    // Uses the same 300 ms as the animators so the icon finishes with the colours.
                    backDrawable.startTransition(300)
                } else if (!canScrollUp && lastCanScrollUp) {
                    // can scroll from bottom
                    val titleAnim = ObjectAnimator.ofInt(titleView, "backgroundColor", resources.getColor(R.color.color_ffffff), resources.getColor(R.color.color_262B3C))
                    // The mirror case: back at the top, the colours and icon return to the dark
                    // style.
                    val contAnim = ObjectAnimator.ofInt(parentContainer, "backgroundColor", resources.getColor(R.color.color_ffffff), resources.getColor(R.color.color_262B3C))
                    val midAnim = ObjectAnimator.ofInt(midTitleView, "textColor", resources.getColor(R.color.color_333333), resources.getColor(R.color.color_ffffff))
                    val detailAnim = ObjectAnimator.ofInt(paymentDetail, "textColor", resources.getColor(R.color.color_333333), resources.getColor(R.color.color_ffffff))
                    val backDrawable = resources.getDrawable(R.drawable.back_transition_black2white) as TransitionDrawable
                    backView.setImageDrawable(backDrawable)
                    titleAnim.duration = 300
                    contAnim.duration = 300
                    midAnim.duration = 300
                    detailAnim.duration = 300
                    titleAnim.setEvaluator(ArgbEvaluator())
                    contAnim.setEvaluator(ArgbEvaluator())
                    midAnim.setEvaluator(ArgbEvaluator())
                    detailAnim.setEvaluator(ArgbEvaluator())
                    titleAnim.repeatCount = 0
                    contAnim.repeatCount = 0
                    midAnim.repeatCount = 0
                    detailAnim.repeatCount = 0
                    titleAnim.start()
                    contAnim.start()
                    midAnim.start()
                    detailAnim.start()
                    backDrawable.startTransition(300)
                }
                lastCanScrollUp = canScrollUp
            }
        })
        val mAdapter = object : BaseListAdapter<ToPayOrderModel>(this, R.layout.item_collectpayment) {
            override fun bindItem(holder: CommonViewHolder, data: ToPayOrderModel, layoutRes: Int, position: Int) {
                val tv_money = holder.findView(R.id.tv_money) as TextView
                val tv_time = holder.findView(R.id.tv_time) as TextView
                val tv_order_type = holder.findView(R.id.tv_lab) as TextView//订单类型
                val tv_fromaddress = holder.findView(R.id.tv_from_address) as TextView//订单取货地址
                val tv_toaddress = holder.findView(R.id.tv_to_address) as TextView//订单收货地址
                val loadingStateLayout = holder.findView(R.id.pay) as LoadingStateLayout
                // Holders are recycled, so both texts are cleared first. Otherwise an unparsable
                // value would leave the previous row's text on screen.
                tv_money.text = ""
                tv_time.text = ""
                val trade_amount = data.trade_amount
                if (trade_amount != null) {
                    val doubleOrNull = trade_amount.toDoubleOrNull()
                    if (doubleOrNull != null) {
                        // trade_amount is in cents, e.g. "1250" becomes 12.5 and shows as "12.5元".
                        // If it is not numeric, the money text stays empty.
                        val span = SpannableString((doubleOrNull / 100).toString() + "元")
                        // Both spans cover every character except the last, so the number is bold
                        // at 20dp while the trailing unit keeps the default style.
                        span.setSpan(AbsoluteSizeSpan(20, true), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        tv_money.text = span
                    }
                }
                val action_time = data.action_time
                if (action_time !== null) {
                    val tmp = action_time.toLongOrNull()
                    if (tmp != null) {
                        // The server time is in seconds and is multiplied to milliseconds for
                        // Date.
                        val currentServerTime = 1000 * OrderTimeHelper.getCurrentServerTime()
                        // Formatting to a day string and parsing it back gives local midnight of
                        // the server's current day, converted to seconds at 232.
                        val currentDate = SimpleDateFormat("yyyy-MM-dd").format(Date(currentServerTime))
                        val date = SimpleDateFormat("yyyy-MM-dd").parse(currentDate)
                        val startTimer = date.getTime() / 1000
                        var text = ""
                        // Any action time at or after that midnight, including a future one,
                        // counts as today.
                        if (tmp - startTimer >= 0) { //今天
                            text = "今天 " + SimpleDateFormat("HH:mm").format(Date(tmp * 1000))
                        } else {
                            // Example: midnight 86400 and action 50000 give a gap of 36400, which
                            // is under 86400, so the row shows yesterday. An action at 0 gives
                            // exactly 86400 and falls through to the full date.
                            val yesterday = startTimer - tmp
                            if (yesterday > 0 && yesterday < 24 * 60 * 60) { //昨天
                                text = "昨天 " + SimpleDateFormat("HH:mm").format(Date(tmp * 1000))
                            } else {
                                text = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(tmp * 1000))
                            }
                        }
                        tv_time.text = text
                    }
                }
                tv_order_type.text = data.source_name + " " + data.order_index
                tv_fromaddress.text = data.shop_address
                tv_toaddress.text = data.user_address
                // The LoadingStateLayout's retry callback works as the pay button. Each bind
                // replaces the listener so it captures this row's order.
                loadingStateLayout.mOnStateClickListener = object : LoadingStateLayout.OnStateClickListener {
                    override fun onRetry(view: View) {
                        val task: PayOrderGoodsTask = PayOrderGoodsTask()
                        // Missing order id or amount are sent as empty strings rather than
                        // omitted.
                        task.formParams.put("order_id", data.order_id ?: "")
                        task.formParams.put("trade_amount", data.trade_amount ?: "")
                        RequestManager.getInstance().request(task).subscribe(object : KnightOnSubscriberListener<PayUrlModel>(){
                            override fun onsuccess(model: MotherModel<PayUrlModel>?) {
                                // The loading state is hidden on both success and failure so the
                                // button becomes usable again.
                                loadingStateLayout.hideLoading()
                                val payData = model?.data
                                payData ?. let {
                                    // payType is stored before the payment screen opens so
                                    // onActivityResult can read it. The screen opens only when a
                                    // payUrl is present.
                                    payType = payData.type
                                    payData.payUrl?.let { payUrl ->
                                        ShunShouFuActivity.start(this@CollectPaymentActivity, payUrl)
                                    }
                                }
                            }

                            override fun onfailure(e: Throwable?) {
                                loadingStateLayout.hideLoading()
                            }

                        })
                    }
                }
            }
        }
        mAdapter.setData(toPayOrders)
        // The item adapter is wrapped with an empty view and then with a header/footer adapter.
        // Only the outermost adapter is handed to the recycler and notified.
        val emptyView = View.inflate(this, R.layout.view_empty_credithomelist, null)
        emptyView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val wrapperAdapter = EmptyWrapperAdapter(mAdapter, emptyView)
        headerFooterAdapter = HeaderFooterAdapter(this, wrapperAdapter)
        //创建顶部
        val headerView = View.inflate(this, R.layout.collectpayhomeheader, null)
        creditAbout = headerView.findViewById(R.id.tv_credit_about) as TextView
        creditAva = headerView.findViewById(R.id.tv_credit_ava) as TextView
        creditTotal = headerView.findViewById(R.id.tv_credit_total) as TextView
        increaseLimit = headerView.findViewById(R.id.tv_increase_limit) as TextView //提升额度
        // Forced visible here; a tap opens the deposit screen.
        increaseLimit.visibility = View.VISIBLE
        increaseLimit.setOnClickListener { DepositActivity.start(this) }
        headerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //添加顶部
        headerFooterAdapter.addHeader(headerView)

        recyclerview.setAllowRefresh(true)
        // Only pull-to-refresh is enabled, which is why onLoadMore does nothing.
        recyclerview.setAllowLoad(false)
        recyclerview.setOnRefreshListener(this)
        recyclerview.setAdapter(headerFooterAdapter)

        errorView = findViewById(R.id.errorview)
        btnRetry = findViewById(R.id.base_error_btn_text)
        errorView.visibility = View.GONE
        // Retry hides the error view and asks the recycler to start loading again.
        btnRetry.setOnClickListener({ view ->
            errorView.visibility = View.GONE
            //重新开始加载
            recyclerview.startLoading()
        })
        // The first load runs 300 ms after creation with the loading indicator on. The timer fires
        // on the io scheduler, but the request is started on the main thread.
        Observable.timer(300, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { t ->
            requestCreditHome(true)
        }

    }


    /**
     * Coming back from the payment, deposit or detail screens reloads the credit and order data
     * without a loading indicator.
     */
    override fun onResume() {
        super.onResume()
        if (!firstResume) {
            requestCreditHome(false)
        } else {
            firstResume = false
        }
    }


    /**
     * true hands the callback this activity as context and turns on its loading display. false
     * skips both; only the delayed first load passes true.
     */
    private fun requestCreditHome(needNetWorkStateDiemiss: Boolean) {
        val credithomeTask = CredithomeTask()
        val creditHomeCallback = CreditHomeCallback()
        if (needNetWorkStateDiemiss) {
            creditHomeCallback.setContext(this)
        }
        creditHomeCallback.isShowLoading = needNetWorkStateDiemiss
        RequestManager.getInstance().request(credithomeTask).subscribe(creditHomeCallback)
    }


    /**
     * Just dismisses the dialog. A single shared instance is kept in DISMISS_LISTENER.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }

        companion object {
            internal var DISMISS_LISTENER: DismissClickListener? = DismissClickListener()
        }
    }
    /**
     * Inner class so it can reach the activity's views and list. Every request gets a fresh
     * instance from requestCreditHome.
     */
    inner class CreditHomeCallback : KnightOnSubscriberListener<CreditHomeModel?>() {
        override fun onsuccess(model: MotherModel<CreditHomeModel?>?) {
            // Credit amounts arrive in cents. For example, "123456" becomes 1234.56. A non-numeric
            // value leaves the previous text unchanged.
            if (model?.data?.credit_right_amount != null) {
                val credit_right_amount = model.data?.credit_right_amount
                var double = credit_right_amount ?. toDoubleOrNull()
                double?.let {
                    double = double!!.div(100)
                    Log.e("model", ""+double)
                    creditAva.setText(amountFormat.format(double))
                }

            }
            if (model?.data?.credit_total_amount != null) {
                val credit_total_amount = model.data?.credit_total_amount
                var double = credit_total_amount?.toDoubleOrNull()
                double?.let  {
                    creditTotal.setText(amountFormat.format(double!!.div(100)))
                }
            }
            // The help listener is attached only when a help path is returned; otherwise any
            // earlier listener stays in place.
            if(model?.data?.help_h5_url != null){
                val help_h5_url = model.data?.help_h5_url
                help_h5_url?.let{
                    creditAbout.setOnClickListener(HelpLinkClickListener(it))
                }

            }
            val data = model?.data
            // A missing order list is treated as empty, so a successful response without one
            // clears the rows.
            val to_pay_order_list = data?.to_pay_order_list ?: ArrayList<ToPayOrderModel>()
            toPayOrders.clear()
            toPayOrders.addAll(to_pay_order_list)
            // The outermost adapter is notified because it wraps the list adapter and the header.
            headerFooterAdapter.notifyDataSetChanged()
            recyclerview.finishRefresh(5)
            // Any earlier error is hidden once data arrives.
            errorView.visibility = View.GONE
        }

        /**
         * Opens RuleActivity with helpH5Url appended to a fixed base address, using a fade
         * transition.
         */
        private inner class HelpLinkClickListener(val helpH5Url: String) : View.OnClickListener {
            override fun onClick(v: View?) {
                RuleActivity.start(this@CollectPaymentActivity, "https://help.example/" + helpH5Url)
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        /**
         * Stops the refresh either way. The error view is shown only when there are no rows, so
         * rows already on screen stay visible after a failed refresh.
         */
        override fun onfailure(e: Throwable?) {
            recyclerview.finishRefresh(5)
            if (toPayOrders.isEmpty()) {
                errorView.visibility = View.VISIBLE
            }
        }
    }
}
