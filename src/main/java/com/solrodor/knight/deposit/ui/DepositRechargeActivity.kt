package com.solrodor.knight.deposit.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.deposit.task.PayDepositTask
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import java.text.DecimalFormat

/**
 * 缴纳押金: shows the deposit held and the required amount, asks the server for the pay URL
 * (rider/paydeposit) and pays in the 顺手付 page. A paid deposit returns RESULT_OK with data to
 * the deposit screen (request code 3001).
 */
class DepositRechargeActivity : BaseTitleActivity<LifecycleCallback>() {

    companion object launcher {
        /**
         * Both amounts are in cents.
         */
        fun start(activity: Activity, amount: Int, limitAmount: Int) {
            val intent = Intent(activity, DepositRechargeActivity::class.java)
            intent.putExtra("total", amount)
            intent.putExtra("limit", limitAmount)
            activity.startActivityForResult(intent, 3001)
        }
    }

    private val decimalFormat = DecimalFormat("#######.##")
    private var payTask: PayDepositTask? = null
    private var payListener: KnightOnSubscriberListener<PayUrlModel>? = null

    override fun getLayoutId(): Int = R.layout.activity_deposit_recharge_layout

    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        titleView.setTitle("缴纳押金")
        val amount = intent.getIntExtra("total", 0)
        val limit = intent.getIntExtra("limit", 0)
        findViewById<TextView>(R.id.rechargeAmountTv).text = "当前押金：" + decimalFormat.format(amount.toDouble() / 100) + "元"
        findViewById<TextView>(R.id.rechargeLimitTv).text = "押金额度：" + decimalFormat.format(limit.toDouble() / 100) + "元"
        findViewById<TextView>(R.id.rechargeSubmitTv).setOnClickListener { payDeposit() }
    }

    private fun payDeposit() {
        if (payTask == null) {
            payTask = PayDepositTask()
        }
        payTask!!.tag = javaClass.name
        if (payListener == null) {
            payListener = object : KnightOnSubscriberListener<PayUrlModel>() {
                override fun onsuccess(result: MotherModel<PayUrlModel>?) {
                    if (result != null && result.errno == 0) {
                        ShunShouFuActivity.start(this@DepositRechargeActivity, result.data?.payUrl)
                    }
                }

                override fun onfailure(e: Throwable?) {
                }
            }
        }
        RequestManager.getInstance().execute(payTask!!).subscribe(payListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ShunShouFuActivity.REQUEST_CODE && data != null) {
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }
}
