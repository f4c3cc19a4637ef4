/*
 * Shows the rider's insurance policies in a list and lets them pay for unpaid ones. initData wires
 * the adapter and RecyclerView, builds the list task and its listener, then fetches. The listener
 * refills the shared items list, and InsuranceListItemProvider picks a row layout for each
 * element. A pay button runs PayInsuranceTask, and a non-empty pay URL opens ShunShouFuActivity.
 * When that screen returns, the list is fetched again without a loading indicator and a notice
 * dialog is shown if result data came back.
 */
package com.solrodor.knight.insurance.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.commonui.widget.recyclerview.MultiTypeAdapter
import com.solrodor.commonui.widget.recyclerview.ViewTypeResolver
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.insurance.task.InsuranceListTask
import com.solrodor.knight.insurance.task.PayInsuranceTask
import com.solrodor.knight.models.InsuranceData
import com.solrodor.knight.models.InsuranceListModel
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.OrderTimeHelper
import kotlinx.android.synthetic.main.activity_insurance_list_layout.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date

class InsuranceListActivity : BaseTitleActivity<LifecycleCallback>() {
    /**
     * The adapter holds elements of type Any because the list can contain either InsuranceData
     * rows or a single plain placeholder object for the empty state.
     */
    private lateinit var mAdapter : MultiTypeAdapter<Any>
    private lateinit var mTask : InsuranceListTask
    private lateinit var mListener : KnightOnSubscriberListener<InsuranceListModel>
    private var mPayInsuranceTask : PayInsuranceTask? = null
    private var mPayInsuranceListener : KnightOnSubscriberListener<PayUrlModel>? = null
    /**
     * This backing list is cleared and refilled on every successful fetch and then passed to the
     * adapter. It never reaches the adapter empty: with no policies it holds exactly one
     * placeholder Any.
     */
    private val items = mutableListOf<Any>()
    private val decimalFormat = DecimalFormat("#######.##")


    companion object {
        // This entry point opens the screen with no extras, so the screen's content comes only
        // from the network fetch.
        fun start(context: Context) {
            val intent = Intent(context, InsuranceListActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_insurance_list_layout
    }

    /**
     * Order matters here because the adapter and the task are lateinit. initAdapter must run
     * before the adapter is assigned, and initTask must run before fetchInsuranceList uses mTask
     * and mListener.
     */
    override fun initData() {
        titleView.setTitle("历史保单")
        initAdapter()
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.adapter = mAdapter
        initTask()
        //拉取数据
        fetchInsuranceList(true)
    }

    /**
     * Passing true shows a loading indicator bound to this activity, which is used for the first
     * load and for retries. Passing false is the quiet refresh after returning from payment, and
     * it leaves the listener's context as it was.
     */
    private fun fetchInsuranceList(isLoading : Boolean) {
        mListener.setShowLoading(isLoading)
        if (isLoading) {
            mListener.context = this
        }
        // The same task and listener instances are executed again on every fetch.
        RequestManager.getInstance().execute(mTask).onResult(mListener)
    }

    private fun startPayment(insuranceId: String) {
        // The pay task is created on first use and reused afterwards. Its TAG is set to the class
        // name so that onDestroy can cancel it together with the list request.
        val task = mPayInsuranceTask ?:PayInsuranceTask().also { mPayInsuranceTask = it }
            task.TAG = javaClass.name
        val params = task.formParams
        // The form parameters are reused across calls, so each tap overwrites insurance_id with
        // the row's own id.
        params["insurance_id"] = insuranceId

        // The pay listener is also created once and cached. A failure is ignored, and a response
        // with an empty payUrl does nothing.
        val listener = mPayInsuranceListener ?: object : KnightOnSubscriberListener<PayUrlModel>() {
            override fun onfailure(e: Throwable?) {
            }

            override fun onsuccess(t: MotherModel<PayUrlModel>?) {
                t?.data?.let {
                    if (it.payUrl.isNotEmpty()) {
                        ShunShouFuActivity.start(this@InsuranceListActivity, it.payUrl)
                    }
                }
            }
        }.also { mPayInsuranceListener = it }

        listener.setShowLoading(true)
        listener.context = this

        RequestManager.getInstance().execute(task).onResult(listener)
    }

    private fun initTask() {
        mTask = InsuranceListTask()
        mTask.TAG = javaClass.name

        mListener = object : KnightOnSubscriberListener<InsuranceListModel>() {
            override fun onfailure(e: Throwable?) {
                // A failed load shows an error view whose click handler retries with the loading
                // indicator.
                showError(R.drawable.icon_empty_failed,"",View.OnClickListener {
                    fetchInsuranceList(true)
                })
            }

            override fun onsuccess(t: MotherModel<InsuranceListModel>?) {
                hideError()
                items.clear()
                t?.data?.let {
                    if (!it.insurance_list.isNullOrEmpty()) {
                        items.addAll(it.insurance_list)
                    }

                }

                if (items.isNullOrEmpty()) {
                    // A bare Any is not InsuranceData, so the resolver gives it view type 0 and
                    // the empty layout is shown.
                    items.add(Any())
                }
                mAdapter.setData(items)
            }
        }
    }

    private fun initAdapter() {
        mAdapter = object : MultiTypeAdapter<Any>(this,InsuranceListItemProvider()) {
            override fun bindItem(
                    viewHolder: CommonViewHolder,
                    data: Any,
                    viewType: Int,
                    position: Int
            ) {
                // The viewType values here come from InsuranceListItemProvider.typeOf: 0 means the
                // empty placeholder and any other value means a policy row.
                when (viewType) {
                    0 -> {
                        val emptyIv = viewHolder.findView<ImageView>(R.id.img_empty)
                        val emptyTv = viewHolder.findView<TextView>(R.id.tv_empty)
                        emptyIv.setImageResource(R.drawable.icon_empty_order_history)
                        emptyTv.setText("暂无历史保单")
                    }
                    else -> {
                        val nameTv = viewHolder.findView<TextView>(R.id.item_insurance_list_name_tv)
                        val timeTv = viewHolder.findView<TextView>(R.id.item_insurance_list_time_tv)
                        val payBtn = viewHolder.findView<TextView>(R.id.item_insurance_list_pay_tv)
                        if (data is InsuranceData) {
                            nameTv.setText(data.insurance_id)
                            // create_time is a string of epoch seconds. If it is not numeric, the
                            // time text is not set for this bind.
                            val create_time = data.create_time.toLongOrNull()
                            if (create_time != null) {
                                val current_time= OrderTimeHelper.getCurrentServerTime()
                                val formatCurrentDate = SimpleDateFormat("yyyy-MM-dd").format(
                                        Date((current_time * 1000))
                                )
                                // This value is local midnight of the current server day, in
                                // seconds. It is found by formatting the server time to a date and
                                // parsing that date back.
                                val current_date = SimpleDateFormat("yyyy-MM-dd").parse(formatCurrentDate).time/1000
                                // Example with midnight M: a create_time of M+600 shows "today"
                                // plus HH:mm. A create_time of M-3600 gives timeDiff 3600 and
                                // shows "yesterday" 23:00. A create_time of M-86400 or earlier
                                // shows the full date.
                                if (create_time-current_date>=0) {
                                    timeTv.setText("今天 ${SimpleDateFormat("HH:mm").format(Date(create_time * 1000))}")
                                } else {
                                    val timeDiff = current_date -create_time
                                    if (timeDiff>0&&timeDiff < (24 * 60 * 60)) {
                                        timeTv.setText("昨天 ${SimpleDateFormat("HH:mm").format(Date(create_time * 1000))}")
                                    }else {
                                        timeTv.setText("${SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(create_time * 1000))}")
                                    }
                                }

                            }
                            // Any non-zero pay_completion counts as paid and hides the button.
                            // Only 0 shows it and binds payment for this row.
                            if (data.pay_completion != 0) {
                                payBtn.visibility = View.GONE
                            } else {
                                payBtn.visibility = View.VISIBLE
                                payBtn.setOnClickListener {
                                    startPayment(data.insurance_id)
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is refreshed quietly whatever the result. The confirmation dialog appears only
        // when the payment screen returned an Intent.
        if (requestCode == ShunShouFuActivity.REQUEST_CODE) {
            fetchInsuranceList(false)
            data?.let {
                DialogHelper.showTitledSingleButtonDialog(
                        this,
                        "补缴成功！",
                        "补缴处理可能会有延迟，请稍候查看",
                        "知道了",
                        R.color.color_333333,
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog?.dismiss()
                        }).show()
            }
        }
    }

    //item类型解析器
    private class InsuranceListItemProvider : ViewTypeResolver<Any>{
        /**
         * This maps a view type to a layout: 0 gives the shared empty layout and any other type
         * gives the policy row layout.
         */
        override fun typeAt(viewType: Int): Int {
            return when(viewType){
                0->R.layout.base_empty_layout
                else->{ R.layout.item_insurance_list_layout }
            }
        }

        /**
         * The type depends only on the element's class, not its position.
         */
        override fun typeOf(position: Int, data: Any): Int {
            val viewType = if (data is InsuranceData){
                1
            }else{
                0
            }
            return viewType
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This cancels every in-flight request tagged with this class name, which covers both the
        // list task and the pay task.
        RequestManager.getInstance().cancel(javaClass.name)
    }
}
