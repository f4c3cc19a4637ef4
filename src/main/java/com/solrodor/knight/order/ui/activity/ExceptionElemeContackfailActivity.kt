/*
 * Shows the customer's name, phone and address for an order whose customer could not be reached,
 * and lets the courier either call again or file a delay report. The order arrives as a
 * serializable extra, and `initData` binds it to the views and wires both actions. The delay
 * action builds a `DelayApplyTask` tagged "javaClass", runs it through `RequestManager`, and
 * handles the result in an anonymous listener. On success it formats the new finish time, opens
 * `ExceptionElemeUploadSuccessActivity`, broadcasts a close event and finishes; otherwise it shows
 * an error dialog. `onDestroy` cancels requests by the same tag.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.ElemeNewFinishTimeModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.DelayApplyTask
import com.solrodor.knight.util.CallHelper
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.text.SimpleDateFormat
import java.util.Date

class ExceptionElemeContackfailActivity : BaseTitleActivity<LifecycleCallback>() {

    lateinit var mTvName: TextView
    lateinit var mTvPhone: TextView
    lateinit var mTvAddress: TextView
    lateinit var mTvContactAgain: TextView
    lateinit var mBtnDelayApply: LoadingStateLayout
    /**
     * Assigned in `initData` and read later by both click handlers. Any access before `initData`
     * runs throws `UninitializedPropertyAccessException`.
     */
    lateinit var mOrder: Order

    override fun getLayoutId(): Int {
        return R.layout.activity_exception_eleme_contact_fail
    }

    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        // The cast fails if the "order" extra is missing or is not an `Order`. `start` in the
        // companion is the path that always supplies it.
        mOrder = intent.getSerializableExtra("order") as Order

        titleView.setTitle("联系不上顾客")
        mTvName = findViewById(R.id.tv_name)
        mTvPhone = findViewById(R.id.tv_phone)
        mTvAddress = findViewById(R.id.tv_address)
        mTvContactAgain = findViewById(R.id.tv_contact_again)
        mBtnDelayApply = findViewById(R.id.delay_apply)
        mTvName.text = mOrder.user_name
        mTvPhone.text = mOrder.user_phone
        mTvAddress.text = mOrder.user_address

        mTvContactAgain.setOnClickListener {
            CallHelper.callCustomer(this, mOrder.order_id, mOrder.user_phone, "javaClass")
        }
        // The listener is fired by the loading layout itself, so the request starts from `onRetry`
        // and not from a plain click handler.
        mBtnDelayApply.mOnStateClickListener = object : LoadingStateLayout.OnStateClickListener {
            override fun onRetry(view: View) {
                val delayApplyTask = DelayApplyTask()
                // This tag must equal the string passed to `cancel` in `onDestroy`, or the request
                // will not be cancelled when the screen closes.
                delayApplyTask.TAG = "javaClass"
                delayApplyTask.formParams["order_id"] = mOrder.order_id
                delayApplyTask.formParams["order_status"] = mOrder.order_status.toString()
                // A null delivery type is sent as an empty form value instead of being left out.
                delayApplyTask.formParams["delivery_type"] = mOrder.delivery_type ?: ""
                val listener = object : KnightOnSubscriberListener<ElemeNewFinishTimeModel>() {
                    override fun onfailure(e: Throwable?) {
                        DialogHelper.showTitledSingleButtonDialog(this@ExceptionElemeContackfailActivity, "上报失败",
                                e?.message, "知道了", 0, DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() }).show()
                        mBtnDelayApply.hideLoading()
                    }

                    override fun onsuccess(model: MotherModel<ElemeNewFinishTimeModel>?) {
                        if (model == null) {
                            DialogHelper.showTitledSingleButtonDialog(this@ExceptionElemeContackfailActivity, "上报失败",
                                    "返回空数据", "知道了", 0, DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() }).show()
                            return
                        }
                        // A non-zero `errno` means the server rejected the report, and `errmsg` is
                        // shown in the else branch.
                        if (model.errno == 0) {
                            if (model.errno == 0) {
                                // expect_finish_time is in seconds
                                val finishTime = model.data.expect_finish_time
                                // Uses the device's default time zone, so the displayed clock time
                                // follows the phone's locale settings.
                                val format = SimpleDateFormat("HH:mm")
                                // The server value is in seconds and `Date` needs milliseconds.
                                // For example, 1700000000 becomes 1700000000000.
                                val timeStr = "考核时间更新至 " + format.format(Date(finishTime * 1000))

                                val builder = SpannableStringBuilder(timeStr)
                                val foregroundColorSpan = ForegroundColorSpan(resources.getColor(R.color.color_00c289))
                                // The prefix before the time is 7 characters long, so index 7
                                // starts the colour at the space and runs to the end, covering the
                                // HH:mm part.
                                builder.setSpan(foregroundColorSpan, 7, timeStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                // `StyleSpan(1)` makes the whole text bold, and the size span that
                                // follows sets it to 18dp because its second argument is `true`.
                                builder.setSpan(StyleSpan(1), 0, timeStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                                val absoluteSizeSpan = AbsoluteSizeSpan(18, true)
                                builder.setSpan(absoluteSizeSpan, 0, timeStr.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                                val finishTimeOrder = mOrder.assessment_time
                                if (finishTimeOrder != null) {
                                    // Both values are treated as the same unit (seconds), and
                                    // integer division truncates. For example, 7200 − 6000 = 1200,
                                    // which gives 20 minutes.
                                    val min = ((finishTime - finishTimeOrder) / 60).toInt()
                                    ExceptionElemeUploadSuccessActivity.start(this@ExceptionElemeContackfailActivity, builder, "增加时间${min}分钟", true)
                                } else {
                                    ExceptionElemeUploadSuccessActivity.start(this@ExceptionElemeContackfailActivity, builder, "", true)
                                }
                                // Tells other screens listening for this event to close, so the
                                // exception flow does not stay on the back stack behind the
                                // success screen.
                                BusMessageManager.getInstance().notify(AppEvent.EventType.ORDERELEMEEXCEPTIONACTIVITY_CLOSE)
                                finish()
                            }
                        } else {
                            DialogHelper.showTitledSingleButtonDialog(this@ExceptionElemeContackfailActivity, "上报失败",
                                    model.errmsg, "知道了", 0, DialogInterface.OnClickListener { dialog, _ -> dialog?.dismiss() }).show()
                        }
                    }

                    // Runs after success or failure, so the loading state is cleared in either
                    // case.
                    override fun onFinish() {
                        super.onFinish()
                        mBtnDelayApply.hideLoading()
                    }

                }
                // Results are reported in dialogs, so no toast is shown
                listener.setToastStrategyListener(object : KnightOnSubscriberListener.ToastStrategyListener<ElemeNewFinishTimeModel> {
                    override fun showToast(model: MotherModel<ElemeNewFinishTimeModel>) = Unit
                })
                // The request is started anew on each `onRetry`, so repeated taps send repeated
                // reports.
                RequestManager.getInstance().execute(delayApplyTask).subscribe(listener)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still in flight under this tag, so its callbacks do not touch views
        // after the activity is gone.
        RequestManager.getInstance().cancel("javaClass")
    }

    companion object {
        /**
         * Launches from the given activity, passing the order under the "order" key that
         * `initData` reads.
         */
        fun start(activity: Activity, order: Order) {
            val intent = Intent(activity, ExceptionElemeContackfailActivity::class.java)
            intent.putExtra("order", order)
            activity.startActivity(intent)
        }
    }
}
