/*
 * Shows a withdrawal screen where the user types an amount, sees a tip that checks it against a
 * total balance and a limit, and submits it to the server. Both amounts arrive as integer extras
 * and are divided by 100 for display and comparison. Each text change runs initLayout, which
 * enables or disables the LoadingStateLayout used as the submit control and picks the tip text. A
 * submit click goes through interceptClick, which may first ask for confirmation. showAddWorkError
 * then builds and sends WithDrawDepositTask, and a true result returns RESULT_OK and closes the
 * screen.
 */
package com.solrodor.knight.deposit.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.deposit.task.WithDrawDepositTask
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.text.DecimalFormat

class DepositWithDrawActivity : BaseTitleActivity<LifecycleCallback>() {

    companion object{
        /**
         * Opens the screen with request code 3002. Both amounts are integers in hundredths of the
         * displayed unit, and the caller gets RESULT_OK only when the server answers with data
         * true.
         */
        fun start(activity: Activity,totalAmount:Int,limitAmount:Int){
            val intent = Intent(activity, DepositWithDrawActivity::class.java)
            intent.putExtra("total", totalAmount)
            intent.putExtra("limit", limitAmount)
            activity.startActivityForResult(intent,3002)
        }
    }


    /**
     * Both stay 0 when the extras are missing. With a total of 0 any positive input is over the
     * balance, and a limit of 0 turns off the below-limit tip and dialog because both also require
     * limitAmount > 0.
     */
    private var totalAmount = 0
    private var limitAmount = 0

    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        super.onBeforeCreate(savedInstanceState)
        totalAmount = intent.getIntExtra("total", 0)
        limitAmount = intent.getIntExtra("limit", 0)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_deposit_withdraw_layout
    }



    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    /**
     * The task is created on the first submit and then reused, so later submits put a new
     * withdraw_amount into the same task and share one subscriber.
     */
    private var withDrawTask: WithDrawDepositTask? = null
    private var subscriber: KnightOnSubscriberListener<Boolean>? = null
    /**
     * Shows at most two decimals and drops trailing zeros: 50000 / 100 = 500.0 formats as "500",
     * and 12345 / 100 as "123.45".
     */
    private val decimalFormat = DecimalFormat("#######.##")
    override fun initData() {
        titleView.setMidText(R.string.deposit_withdraw)
        findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Runs after every edit, including setText from the withdraw-all button and clear()
            // from the delete icon. The delete icon is visible only while the field has text.
            override fun afterTextChanged(s: Editable?) {
                s?.let {

                    findViewById<ImageView>(ResourceIds.ViewIds.mDeleteImg).setVisibility(if (it.isNotEmpty()) View.VISIBLE else View.GONE)
                }
                initLayout()
            }

        })
        findViewById<ImageView>(ResourceIds.ViewIds.mDeleteImg).setOnClickListener {
            findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.clear()
            findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).setEnabled(false)
        }
        findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).mOnStateClickListener =
            object : LoadingStateLayout.OnStateClickListener {
                override fun onRetry(view: View) {

                }

                // Parses the input on a submit click, and text that is not a number does nothing.
                // At most one of the two checks below is true, so a single click sends at most one
                // request.
                override fun interceptClick(view: View): Boolean {
                    findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.toString().toDoubleOrNull()
                        ?.let {
                            // Asks for confirmation when the remaining balance would fall under
                            // the limit. A total of 50000 and a limit of 10000 give 500 and 100,
                            // so entering 450 leaves 50 < 100 and shows the dialog; its confirm
                            // button starts loading and sends the request.
                            if (totalAmount.toDouble() / 100 - it < limitAmount.toDouble() / 100 && limitAmount > 0) {
                                DialogHelper.showDualButtonDialog(
                                    this@DepositWithDrawActivity,
                                    getString(
                                        R.string.deposit_withdraw_tip_4,
                                        decimalFormat.format(limitAmount.toDouble() / 100)
                                    ),
                                    "确认提现",
                                    R.color.color_333333,
                                    "暂不提现",
                                    { dialog, which ->
                                        dialog.dismiss()
                                        //确定提现
                                        findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).showLoading()
                                        showAddWorkError()
                                    },
                                    NoWithdrawClickListener
                                )?.let {
                                    (it.findViewById<View>(R.id.ok) as TextView).paint.isFakeBoldText =
                                        false

                                    // The dialog is shown only after its ok button text is set to
                                    // not bold.
                                    it.show()
                                }
                            }
                            // Sends at once when the remainder stays at or above the limit:
                            // entering 300 with the numbers above leaves 200 >= 100. Input over
                            // the total gives a negative remainder, which fails this check
                            // whenever the limit is 0 or more.
                            if (totalAmount.toDouble() / 100 - it >= limitAmount.toDouble() / 100) {
                                findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).showLoading()
                                showAddWorkError()
                            }
                        }
                    return false
                }
            }
        findViewById<TextView>(ResourceIds.ViewIds.mWithDrawAllTv).setOnClickListener {
            // Fills in the whole total, so 50000 becomes "500", and moves the cursor to the end.
            // The text change then runs initLayout, and with a positive limit the zero remainder
            // selects the below-limit tip.
            findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).setText(decimalFormat.format(totalAmount.toDouble() / 100))
            findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).setSelection(
                findViewById<EditText>(
                    ResourceIds.ViewIds.mInputEdit
                ).text.length
            )

        }

        // Sets the first tip and the disabled state for the empty field before any typing.
        initLayout()
    }

    private fun initLayout() {
        // Enables submit for any non-empty text; the branches below disable it again for zero or
        // over-total amounts.
        findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).setEnabled(
            findViewById<EditText>(
                ResourceIds.ViewIds.mInputEdit
            ).text.isNotEmpty()
        )
        // Resets the tip to grey on each call, so the red over-total colour does not stay after
        // the amount is corrected.
        findViewById<TextView>(ResourceIds.ViewIds.mTipTv).setTextColor(
            resources.getColor(
                R.color.color_999999
            )
        )
        val text = if (findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.isEmpty()) {
            getString(
                R.string.deposit_withdraw_tip_1,
                decimalFormat.format(totalAmount.toDouble() / 100)
            )
        } else {
            // Text that does not parse, such as ".", returns early. The previous tip text stays,
            // while the colour is already reset to grey and submit is enabled.
            findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.toString().toDoubleOrNull()
                ?.let {
                    if (it != 0.0) {
                        // An amount over the total, such as 600 against a total of 500, disables
                        // submit and shows tip_3 in red.
                        if (it > totalAmount.toDouble() / 100) {
                            findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).setEnabled(
                                false
                            )
                            findViewById<TextView>(ResourceIds.ViewIds.mTipTv).setTextColor(
                                resources.getColor(
                                    R.color.color_FF2D4B
                                )
                            )
                            getString(R.string.deposit_withdraw_tip_3)
                        } else {
                            // Uses the same condition as interceptClick, so the tip warns about
                            // the limit before the confirmation dialog appears.
                            if (totalAmount.toDouble() / 100 - it < limitAmount.toDouble() / 100 && limitAmount > 0) {
                                getString(
                                    R.string.deposit_withdraw_tip_2,
                                    decimalFormat.format(limitAmount.toDouble() / 100)
                                )
                            } else {
                                getString(
                                    R.string.deposit_withdraw_tip_1,
                                    decimalFormat.format(totalAmount.toDouble() / 100)
                                )
                            }
                        }
                    } else {
                        // Zero, such as "0" or "0.00", cannot be submitted and shows the total
                        // tip.
                        findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout).setEnabled(
                            false
                        )
                        getString(
                            R.string.deposit_withdraw_tip_1,
                            decimalFormat.format(totalAmount.toDouble() / 100)
                        )
                    }

                } ?: return
        }
        findViewById<TextView>(ResourceIds.ViewIds.mTipTv).text = text
    }

    /**
     * Reads the amount again from the field, so the value sent is whatever the field holds when
     * this runs, including after the confirmation dialog.
     */
    private fun showAddWorkError() {
        findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.toString()
            .toDoubleOrNull()?.let {
                if (withDrawTask == null) {
                    withDrawTask = WithDrawDepositTask()
                }
                // Rounds to whole hundredths and sends the result as a Double string: "12.34"
                // gives 1234 and is sent as "1234.0".
                withDrawTask?.let {
                    it.tag = javaClass.name
                    // the amount is sent in cents
                    it.formParams.put(
                        "withdraw_amount",
                        Math.round(findViewById<EditText>(ResourceIds.ViewIds.mInputEdit).text.toString()
                            .toDouble() * 100).toDouble().toString()
                    )
                }
                withDrawTask!!.tag = javaClass.name
                // The subscriber is built once and kept, so its callbacks reach this activity for
                // every submit.
                if (subscriber == null) {
                    subscriber = object : KnightOnSubscriberListener<Boolean>() {
                        // Hides loading and shows errmsg in a dialog only when errno is non-zero.
                        // It finishes with RESULT_OK only when data is true; any other result
                        // leaves the screen open.
                        override fun onsuccess(result: MotherModel<Boolean>?) {
                            findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout)?.hideLoading()
                            result?.let {
                                it.errmsg?.let { t ->
                                    if (it.errno != 0) {
                                        showErrorDialog(t)
                                    }
                                }
                                it.data?.let {
                                    if (it) {
                                        setResult(Activity.RESULT_OK, Intent())
                                        finish()
                                    }
                                }
                            }
                        }

                        // On failure only the loading state is hidden, and no message is shown
                        // here.
                        override fun onfailure(e: Throwable?) {
                            findViewById<LoadingStateLayout>(ResourceIds.ViewIds.mLoadingStateLayout)?.hideLoading()

                        }
                    }
                    // Gives the subscriber a toast strategy whose showToast does nothing.
                    subscriber?.setToastStrategyListener(object :
                        KnightOnSubscriberListener.ToastStrategyListener<Boolean> {
                        override fun showToast(result: MotherModel<Boolean>?) {
                        }
                    })
                }
                RequestManager.getInstance().execute(withDrawTask!!).subscribe(subscriber)
            }
    }

    private fun showErrorDialog(errmsg: String) {
        // Newlines are replaced by <br> in the dialog text. Multi-line messages are left-aligned
        // and one-line messages are centred.
        DialogHelper.showTitledSingleButtonDialog(this,"提取失败",errmsg.replace("\n","<br>"),"知道了",R.color.color_333333,ErrorDialogListener)?.let{
            it.findViewById<TextView>(R.id.content).gravity = if(errmsg.contains("\n")) Gravity.LEFT else Gravity.CENTER
            it.show()
        }
    }

    /**
     * Both dialog listeners are stateless objects that only dismiss. Being objects, they hold no
     * reference to the activity.
     */
    private object NoWithdrawClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    private object ErrorDialogListener: DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
    override fun onDestroy() {
        // The tag used here is the same javaClass.name set on withDrawTask, which ties a pending
        // withdrawal to this screen's lifetime.
        super.onDestroy()
        // drop pending requests tagged with this activity
        RequestManager.getInstance().cancel(javaClass.name)
    }
}
