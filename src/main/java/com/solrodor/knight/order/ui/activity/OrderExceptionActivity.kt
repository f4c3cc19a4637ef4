package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.models.Data
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderExceptionModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.presenter.ExceptionPresenter
import com.solrodor.knight.order.view.ExceptionContract

/**
 * 上报异常: the exception reasons the server offers for the order (rider/getexceptionconfignew),
 * one to choose, an optional description; submitting sends rider/addexceptionlognew.
 */
class OrderExceptionActivity : BaseTitleActivity<ExceptionPresenter>(), ExceptionContract {

    companion object {
        fun start(activity: Activity, order: Order) {
            val intent = Intent(activity, OrderExceptionActivity::class.java)
            intent.putExtra("order", order)
            activity.startActivity(intent)
        }
    }

    private lateinit var order: Order
    private val items = ArrayList<Data>()

    override fun getLayoutId(): Int = R.layout.activity_order_exception_layout

    override fun createPresenter(): ExceptionPresenter? = ExceptionPresenter(this, this)

    override fun initData() {
        order = intent.getSerializableExtra("order") as Order
        titleView.setTitle("上报异常")
        findViewById<TextView>(R.id.exceptionSubmitTv).setOnClickListener { submit() }
        loadConfig()
    }

    private fun loadConfig() {
        val params = HashMap<String, String>()
        params["order_id"] = order.order_id
        params["order_status"] = order.order_status.toString()
        presenter?.fetchExceptionConfig(params, true)
    }

    private fun submit() {
        val group = findViewById<RadioGroup>(R.id.exceptionRadioGroup)
        val index = group.indexOfChild(group.findViewById(group.checkedRadioButtonId))
        if (index < 0 || index >= items.size) {
            ToastManager.getInstance().show("请选择异常原因")
            return
        }
        val item = items[index]
        val desc = findViewById<EditText>(R.id.exceptionDescEdit).text.toString()
        presenter?.addExceptionLog(order.order_id, item.key, item.end_time?.toString() ?: "", desc)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onExceptionResult(model: MotherModel<OrderExceptionModel>) {
        if (model.errno != 0 || model.data == null) {
            if (!TextUtils.isEmpty(model.errmsg)) ToastManager.getInstance().show(model.errmsg)
            return
        }
        items.clear()
        items.addAll(model.data!!.exception_list)
        val group = findViewById<RadioGroup>(R.id.exceptionRadioGroup)
        group.removeAllViews()
        for (item in items) {
            val radio = RadioButton(this)
            radio.text = item.value
            group.addView(radio)
        }
    }

    override fun onFinish() {
    }

    /**
     * The reply to the report: errno 0 closes the screen.
     */
    override fun onError(model: MotherModel<String>) {
        if (model.errno == 0) {
            ToastManager.getInstance().show("上报成功")
            finish()
        } else if (!TextUtils.isEmpty(model.errmsg)) {
            ToastManager.getInstance().show(model.errmsg)
        }
    }
}
