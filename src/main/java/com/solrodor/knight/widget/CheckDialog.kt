/*
 * Runs a pre-work check dialog that tests network connectivity, notification permission and
 * location one at a time, moving each row from waiting to checking to passed or failed. show()
 * calls startCheck(), which resets every row and posts message 2000 after one second. The handler
 * then finishes one step per 2000 message and marks the next row as checking, using step as an
 * index that matches the CheckStep ordinals. After the last step the header switches to success or
 * failure, and a 2001 message three seconds later closes the dialog only if all three checks
 * passed. Builder inflates the layout, assigns the dialog's view fields and sends every button
 * click to a single action callback with a CheckAction, so dialogs must be created through
 * Builder.build() before show().
 */
package com.solrodor.knight.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.os.Handler
import android.os.Message
import android.support.v4.app.NotificationManagerCompat
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.util.LocationUtils
import com.solrodor.util.DensityUtils
import com.solrodor.util.NetworkUtils

/**
 * @Description 开工前软件检测view
 */
class CheckDialog(private val activity: Activity, themeResId: Int) : Dialog(activity, themeResId) {
    /**
     * 当前检测步骤
     */
    enum class CheckStep {
        /**
         * 检测网络
         */
        CheckNetwork,

        /**
         * 检测通知
         */
        CheckNotice,

        /**
         * 检测gps
         */
        CheckGps
    }

    /**
     * 动作类型
     */
    enum class CheckAction {
        /**
         * 重新检测
         */
        Retry,

        /**
         * 开始上工
         */
        StartWork,

        /**
         * 打开网络
         */
        NetworkOpen,

        /**
         * 打开通知
         */
        NoticeOpen,

        /**
         * 打开gps
         */
        GpsOpen
    }

    /**
     * These views are lateinit and are assigned only in Builder.build(); a dialog created with the
     * constructor alone would throw in startCheck() on its first view access.
     */
    private lateinit var checkTopLayout: RelativeLayout
    private lateinit var checkTitleTv: TextView
    private lateinit var checkDescTv: TextView
    private lateinit var checkStateTv: TextView
    private lateinit var checkNetWorkTipTv: TextView
    private lateinit var checkNetWorkStateTv: TextView
    private lateinit var checkNetWorkToOpenTv: TextView
    private lateinit var checkNoticeTipTv: TextView
    private lateinit var checkNoticeToOpenTv: TextView
    private lateinit var checkNoticeStateTv: TextView
    private lateinit var checkGpsTipTv: TextView
    private lateinit var checkGpsStateTv: TextView
    private lateinit var checkGpsToOpenTv: TextView

    //网络状态
    private var netWorkOk = false

    //通知状态
    private var noticeOk = false

    //Gps状态
    private var gpsOk = false

    //当前步数
    private var step = 0

    // 2000: 执行下一步检测; 2001: 检测完成后自动关闭
    @SuppressLint("HandlerLeak")
    private val handler = object : Handler() {
        // Timing of one run: startCheck() posts 2000 at 1.0 s, which completes network and sets
        // step to 1. The next 2000 at 1.5 s completes notice and sets step to 2. The one at 2.0 s
        // completes gps and shows the result. The 2001 then arrives at 5.0 s. Reordering CheckStep
        // would change which check each step runs.
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            msg?.let {
                when (it.what) {
                    2000 -> {
                        when (step) {
                            CheckStep.CheckNetwork.ordinal -> {
                                applyNetWorkState(false)
                                applyNoticeState(true)
                            }
                            CheckStep.CheckNotice.ordinal -> {
                                applyNoticeState(false)
                                applyGpsState(true)
                            }
                            CheckStep.CheckGps.ordinal -> {
                                applyGpsState(false)
                                updateResultView()
                            }
                        }
                        // Only steps before gps advance and post another 2000. At the gps step,
                        // step stays 2 and the auto-close message is queued instead, which ends
                        // the chain.
                        if (step < CheckStep.CheckGps.ordinal) {
                            step++
                            sendEmptyMessageDelayed(2000, 500)
                        } else if (step == CheckStep.CheckGps.ordinal) {
                            sendEmptyMessageDelayed(2001, 3000)
                        }
                    }
                    // If any check failed, no dismiss happens, so the dialog stays open showing
                    // the retry button and the open buttons of the failed rows.
                    2001 -> {
                        if (isAllChecked()) {
                            dismiss()
                        }
                    }
                }
                Unit
            }
        }
    }

    /**
     * 检测所有状态
     */
    fun isAllChecked(): Boolean {
        // The three flags start false and are written only when a step completes in an apply
        // method's non-checking branch.
        return netWorkOk && noticeOk && gpsOk
    }

    /**
     * 刷新网络状态
     */
    @SuppressLint("SetTextI18n")
    private fun applyNetWorkState(checking: Boolean) {
        // With checking true, the method only marks the row as in progress. With false, it runs
        // the real test. On failure it hides the state label, shows the tip and open button, and
        // returns early without setting text. On success it hides the tip and button and shows the
        // success label.
        val state: String
        if (checking) {
            checkNetWorkStateTv.visibility = View.VISIBLE
            checkNetWorkStateTv.isSelected = true
            state = activity.getString(R.string.check_state_in)
        } else {
            netWorkOk = NetworkUtils.isNetworkAvailable(activity)
            if (!netWorkOk) {
                checkNetWorkToOpenTv.visibility = View.VISIBLE
                checkNetWorkTipTv.visibility = View.VISIBLE
                checkNetWorkStateTv.visibility = View.GONE
                return
            } else {
                checkNetWorkToOpenTv.visibility = View.GONE
                checkNetWorkTipTv.visibility = View.GONE
            }
            checkNetWorkStateTv.isSelected = false
            state = activity.getString(R.string.check_state_success)
        }
        checkNetWorkStateTv.text = state
    }

    /**
     * 刷新通知状态
     */
    @SuppressLint("SetTextI18n")
    private fun applyNoticeState(checking: Boolean) {
        val state: String
        if (checking) {
            checkNoticeStateTv.visibility = View.VISIBLE
            checkNoticeStateTv.isSelected = true
            state = activity.getString(R.string.check_state_in)
        } else {
            // This works the same way as the network row, but the result comes from whether
            // notifications are enabled for this app.
            noticeOk = NotificationManagerCompat.from(activity).areNotificationsEnabled()
            if (!noticeOk) {
                checkNoticeToOpenTv.visibility = View.VISIBLE
                checkNoticeTipTv.visibility = View.VISIBLE
                checkNoticeStateTv.visibility = View.GONE
                return
            } else {
                checkNoticeToOpenTv.visibility = View.GONE
                checkNoticeTipTv.visibility = View.GONE
            }
            checkNoticeStateTv.isSelected = false
            state = activity.getString(R.string.check_state_success)
        }
        checkNoticeStateTv.text = state
    }

    /**
     * 刷新gps状态
     */
    @SuppressLint("SetTextI18n")
    private fun applyGpsState(checking: Boolean) {
        val state: String
        if (checking) {
            checkGpsStateTv.visibility = View.VISIBLE
            checkGpsStateTv.isSelected = true
            state = activity.getString(R.string.check_state_in)
        } else {
            // Location passes only when location services are on and the app holds location
            // permission; if either is missing, the row fails.
            gpsOk = LocationUtils.isLocationEnabled(activity) && LocationUtils.hasLocationPermission(activity)

            if (!gpsOk) {
                checkGpsToOpenTv.visibility = View.VISIBLE
                checkGpsTipTv.visibility = View.VISIBLE
                checkGpsStateTv.visibility = View.GONE
                return
            } else {
                checkGpsToOpenTv.visibility = View.GONE
                checkGpsTipTv.visibility = View.GONE
            }
            checkGpsStateTv.isSelected = false
            state = activity.getString(R.string.check_state_success)
        }
        checkGpsStateTv.text = state
    }

    /**
     * 更新结果
     */
    @SuppressLint("SetTextI18n")
    private fun updateResultView() {
        // This is called only at the gps step, after all three flags have been written. It shows a
        // blue header and the start-work button when every check passed, and a red header and the
        // retry button otherwise.
        checkStateTv.visibility = View.VISIBLE
        val drawableRes: Int
        if (isAllChecked()) {
            checkTopLayout.setBackgroundResource(R.drawable.shape_dialog_check_top_blue_bg)
            checkTitleTv.text = activity.getString(R.string.check_success)
            checkDescTv.text = activity.getString(R.string.check_success_tip)
            checkStateTv.text = activity.getString(R.string.check_start_work)
            drawableRes = R.drawable.icon_check_start
        } else {
            checkTopLayout.setBackgroundResource(R.drawable.shape_dialog_check_top_red_bg)
            checkTitleTv.text = activity.getString(R.string.check_failed)
            checkDescTv.text = activity.getString(R.string.check_tip)
            checkStateTv.text = activity.getString(R.string.check_retry)
            drawableRes = R.drawable.icon_check_retry
        }
        // The icon is drawn above the button text at its intrinsic size.
        checkStateTv.setCompoundDrawablesWithIntrinsicBounds(0, drawableRes, 0, 0)
    }

    /**
     * 进行检测
     */
    @SuppressLint("SetTextI18n")
    fun startCheck() {
        // Clearing queued messages first makes a retry start cleanly. Without it, a 2000 or 2001
        // left from an earlier run could advance step past the new run's rows or close the dialog
        // in the middle of the new check.
        handler.removeCallbacksAndMessages(null)
        step = 0
        handler.sendEmptyMessageDelayed(2000, 1000)
        // The header returns to the neutral black state while checking, and the result button
        // stays hidden until updateResultView() shows it.
        checkTopLayout.setBackgroundResource(R.drawable.shape_dialog_check_top_black_bg)
        checkTitleTv.text = activity.getString(R.string.check_in)
        checkDescTv.text = activity.getString(R.string.check_tip)
        checkStateTv.visibility = View.GONE

        checkNetWorkToOpenTv.visibility = View.GONE
        checkNetWorkTipTv.visibility = View.GONE
        checkNetWorkStateTv.visibility = View.VISIBLE
        // The selected state marks the row under test. Network starts as checking, while notice
        // and gps start unselected with the waiting label until their turn comes.
        checkNetWorkStateTv.isSelected = true
        checkNetWorkStateTv.text = activity.getString(R.string.check_state_in)

        checkNoticeToOpenTv.visibility = View.GONE
        checkNoticeTipTv.visibility = View.GONE
        checkNoticeStateTv.visibility = View.VISIBLE
        checkNoticeStateTv.isSelected = false
        checkNoticeStateTv.text = activity.getString(R.string.check_state_wait)

        checkGpsTipTv.visibility = View.GONE
        checkGpsToOpenTv.visibility = View.GONE
        checkGpsStateTv.visibility = View.VISIBLE
        checkGpsStateTv.isSelected = false
        checkGpsStateTv.text = activity.getString(R.string.check_state_wait)
    }

    override fun dismiss() {
        // Removing pending messages here keeps a queued step or auto-close from touching the views
        // after the dialog has closed.
        handler.removeCallbacksAndMessages(null)
        try {
            super.dismiss()
        } catch (ignored: Exception) {

        }
    }

    /**
     * 自定义show
     */
    override fun show() {
        // Every show() starts a fresh run, so reopening the dialog always begins again at the
        // network step.
        super.show()
        startCheck()
    }

    class Builder(private val activity: Activity) {
        /**
         * This defaults to a no-op, so clicks do nothing until setAction() supplies a handler. The
         * listeners read this property when clicked.
         */
        private var action: (dialog: CheckDialog, action: CheckAction) -> Unit = { _, _ -> }

        fun setAction(action: (dialog: CheckDialog, action: CheckAction) -> Unit): Builder {
            this.action = action
            return this
        }

        fun build(): CheckDialog {
            val dialog = CheckDialog(activity, R.style.Dialog)
            val contentView = View.inflate(activity, R.layout.dialog_check_layout, null)
            dialog.setContentView(contentView)
            dialog.checkTopLayout = contentView.findViewById(R.id.checkTopLayout)
            dialog.checkTitleTv = contentView.findViewById(R.id.checkTitleTv)
            dialog.checkDescTv = contentView.findViewById(R.id.checkDescTv)
            dialog.checkStateTv = contentView.findViewById(R.id.checkStateTv)
            dialog.checkNetWorkTipTv = contentView.findViewById(R.id.checkNetWorkTipTv)
            dialog.checkNetWorkStateTv = contentView.findViewById(R.id.checkNetWorkStateTv)
            dialog.checkNetWorkToOpenTv = contentView.findViewById(R.id.checkNetWorkToOpenTv)
            dialog.checkNoticeTipTv = contentView.findViewById(R.id.checkNoticeTipTv)
            dialog.checkNoticeStateTv = contentView.findViewById(R.id.checkNoticeStateTv)
            dialog.checkNoticeToOpenTv = contentView.findViewById(R.id.checkNoticeToOpenTv)
            dialog.checkGpsTipTv = contentView.findViewById(R.id.checkGpsTipTv)
            dialog.checkGpsStateTv = contentView.findViewById(R.id.checkGpsStateTv)
            dialog.checkGpsToOpenTv = contentView.findViewById(R.id.checkGpsToOpenTv)
            val windowManager = activity.windowManager
            val display = windowManager.defaultDisplay
            val lp = dialog.window.attributes
            // The dialog is the display width minus 45 dp converted by DensityUtils. For example,
            // if that conversion gives 135 px on a 1080 px display, the width is 945 px.
            lp.width = display.width - DensityUtils.dp2px(activity, 45f)
            dialog.window.attributes = lp
            // Touching outside does not close the dialog, so it closes through the auto-close, the
            // callback or the default cancel behaviour.
            dialog.setCanceledOnTouchOutside(false)
            // One button serves two purposes, chosen by isAllChecked() at click time. The dialog
            // does not restart or close itself here; the callback receives the dialog so it can
            // call startCheck() or dismiss().
            dialog.checkStateTv.setOnClickListener {
                if (dialog.isAllChecked()) {
                    action(dialog, CheckAction.StartWork)
                } else {
                    action(dialog, CheckAction.Retry)
                }
            }
            // Each open button is visible only while its row has failed, and it reports the
            // matching CheckAction.
            dialog.checkNetWorkToOpenTv.setOnClickListener {
                action(dialog, CheckAction.NetworkOpen)
            }
            dialog.checkNoticeToOpenTv.setOnClickListener {
                action(dialog, CheckAction.NoticeOpen)
            }
            dialog.checkGpsToOpenTv.setOnClickListener {
                action(dialog, CheckAction.GpsOpen)
            }
            return dialog
        }
    }
}
