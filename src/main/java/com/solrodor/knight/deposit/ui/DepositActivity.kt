/*
 * Shows the deposit balance and a top-up hint, and links to the detail list, recharge and withdraw
 * screens. initData wires the title and entry clicks, then initLayout creates the lateinit task
 * and listener before loadDeposit runs it through RequestManager. DepositListener copies amount
 * and limitAmount into the activity, and the recharge and withdraw clicks read those fields when
 * tapped. A returned result with data triggers a reload and may show a dialog. onDestroy cancels
 * requests by the class-name tag.
 */
package com.solrodor.knight.deposit.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.deposit.task.GetDepositTask
import com.solrodor.knight.global.RuleActivity
import com.solrodor.knight.models.DepositModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.StatusBarUtils
import java.text.DecimalFormat

/**
 * 保证金详情
 */
class DepositActivity : BaseTitleActivity<LifecycleCallback>() {

    private lateinit var task: GetDepositTask
    private lateinit var listener: KnightOnSubscriberListener<DepositModel>
    /**
     * These stay 0 until the first successful load, so a tap before then passes 0 and 0. Display
     * divides by 100, so 12345 shows as 123.45.
     */
    private var amount: Int = 0
    private var limitAmount: Int = 0
    /**
     * Trailing zeros are dropped: 100.5 shows as "100.5", and 100.0 shows as "100".
     */
    private val format = DecimalFormat("#######.##")

    private object WithdrawPendingDismiss : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    private object RechargeSuccessDismiss : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * When false, the listener's context and loading flag are left as an earlier call set them,
     * because the same listener instance is reused.
     */
    private fun loadDeposit(showloading: Boolean) {
        if (showloading){
            listener.setContext(this)
            listener.setShowLoading(showloading)
        }
        val requestManager = RequestManager.getInstance()
        // execute returns a handle, and onResult attaches the listener that receives success or
        // failure.
        val afterRefresh = requestManager.execute(task)
        afterRefresh.onResult(listener)
    }

    private fun initLayout() {
        // The tag is the class name, matching the cancel call in onDestroy.
        task = GetDepositTask().apply { setTAG(this@DepositActivity.javaClass.name) }
        listener = DepositListener()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_deposit_layout
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun initData() {
        StatusBarUtils.resetStatusBarMode(this)
        titleView.setTitle("保证金").setTitleColor(Color.WHITE)
        titleView.getmLeftView().setTextBg(R.drawable.icon_back_white)

        titleView.getmRightView().setText("明细")
        val mTextView = titleView.getmRightView().getmTextView()
        mTextView.textSize = 14.0F
        titleView.getmRightView().getmTextView().setTextColor(Color.WHITE)
        titleView.setRightClickListener { DepositListActivity.launcher.start(this) }
        //充值入口
        findViewById<RelativeLayout>(ViewIds.mDepositRecharge)
            .setOnClickListener { DepositRechargeActivity.launcher.start(this, amount, limitAmount) }
        //提现入口
        findViewById<RelativeLayout>(ViewIds.mDepositWithDraw)
            .setOnClickListener { DepositWithDrawActivity.start(this, amount, limitAmount) }
        // This must run before loadDeposit, which reads both lateinit fields.
        initLayout()
        loadDeposit(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result carrying data reloads without a loading indicator, whatever the request or
        // result code.
        if (data != null) {
            loadDeposit(false)
        }
        when (requestCode) {
            3001 ->
                if (data != null) DialogHelper.showTitledSingleButtonDialog(this,
                    "充值成功！",
                    "充值处理可能会有延迟，请稍候查看",
                    "知道了",
                    R.color.color_333333,
                    RechargeSuccessDismiss
                ).show()
            3002 ->
                if (data != null) DialogHelper.showSingleButtonDialog(this,
                    "提取申请正在处理，预计审核通过后次日12点后汇入您的顺手付账户",
                    "知道了",
                    R.color.color_333333,
                    WithdrawPendingDismiss
                ).show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels by the same tag given to the task, so a late response does not update a
        // destroyed screen.
        RequestManager.getInstance().cancel(javaClass.name)
    }

    override fun isTitleTransparent(): Boolean {
        return true
    }

    inner class DepositListener : KnightOnSubscriberListener<DepositModel>() {

        override fun onfailure(e: Throwable?) {
            // The message is empty, and the retry button reloads with a loading indicator.
            showError(R.drawable.icon_empty_failed, "", RetryClickListener())
        }

        override fun onsuccess(t: MotherModel<DepositModel>?) {
            hideError()
            // On a null response nothing is updated, but the error view has already been hidden.
            if (t != null) {
                // Inside run, the bare amount and limitAmount are the model's fields, so the
                // activity's fields need the explicit this@DepositActivity.
                t.data.run {
                    //保证金详情
                    findViewById<TextView>(ViewIds.mDepositMoneyTv).text = format.format(amount.toDouble() / 100.0)
                    this@DepositActivity.amount = amount
                    this@DepositActivity.limitAmount = limitAmount
                    //保证金提示
                    findViewById<TextView>(ViewIds.mDepositTipTv).text = if (limitAmount > this@DepositActivity.amount) {
                        "请及时充值到${format.format(limitAmount.div(100.0))}，以确保正常接单"
                    } else {
                        "查看保证金说明"
                    }
                    //规则弹窗
                    url?.apply { findViewById<RelativeLayout>(ViewIds.mDepositTipLayout).setOnClickListener(TipClickListener(this)) }
                }
            }
        }

        inner class TipClickListener(private val url: String) : View.OnClickListener {
            override fun onClick(v: View?) {
                // The rule page URL is the fixed prefix followed by the model's url.
                RuleActivity.start(this@DepositActivity, "https://act.example/" + url)
                this@DepositActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        inner class RetryClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
                loadDeposit(true)
            }
        }
    }

    companion object Starter {
        /**
         * Starts the screen with no extras, since all data comes from the network load.
         */
        fun start(context: Context) = context.startActivity(Intent(context, DepositActivity::class.java))
    }
}
