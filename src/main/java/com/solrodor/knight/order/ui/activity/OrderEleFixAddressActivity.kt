package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.text.SpannableString
import android.text.TextUtils
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.FixAddressModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.OrderPoi
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.EleLocationChangeTask

/**
 * 顾客地址变更: the rider picks the customer's new address (OrderEleAddressChangeSearchActivity)
 * and reports it (rider/elemelocationchange); success opens the success page and closes the
 * exception menu.
 */
class OrderEleFixAddressActivity : BaseTitleActivity<LifecycleCallback>() {

    companion object {
        fun start(activity: Activity, order: Order) {
            val intent = Intent(activity, OrderEleFixAddressActivity::class.java)
            intent.putExtra("order", order)
            activity.startActivity(intent)
        }
    }

    private lateinit var order: Order
    private var poi: OrderPoi? = null
    private var oldPoiId = ""
    private var oldPoiName = ""

    override fun getLayoutId(): Int = R.layout.activity_order_ele_fix_address_layout

    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        order = intent.getSerializableExtra("order") as Order
        titleView.setTitle("顾客地址变更")
        findViewById<TextView>(R.id.fixOldAddressTv).text = "原地址：" + (order.user_address ?: "")
        findViewById<TextView>(R.id.fixNewAddressTv).setOnClickListener {
            OrderEleAddressChangeSearchActivity.start(this, order)
        }
        findViewById<TextView>(R.id.fixSubmitTv).setOnClickListener { submit() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2002 && resultCode == Activity.RESULT_OK && data != null) {
            poi = data.getSerializableExtra("extra") as OrderPoi?
            oldPoiId = data.getStringExtra("old_poi_id") ?: ""
            oldPoiName = data.getStringExtra("old_poi_name") ?: ""
            findViewById<TextView>(R.id.fixNewAddressTv).text = poi?.name + "\n" + poi?.address
        }
    }

    private fun submit() {
        val newPoi = poi
        if (newPoi == null) {
            ToastManager.getInstance().show("请选择地址")
            return
        }
        val task = EleLocationChangeTask()
        task.formParams.apply {
            put("order_id", order.order_id)
            put("order_status", order.order_status.toString())
            put("delivery_type", order.delivery_type ?: "")
            put("old_poi_id", oldPoiId)
            put("old_poi_name", oldPoiName)
            put("new_poi_id", newPoi.id)
            put("new_poi_name", newPoi.name)
            put("new_address", newPoi.address)
            put("new_lat", newPoi.latitude.toString())
            put("new_lng", newPoi.longitude.toString())
        }
        RequestManager.getInstance().sendRequest(task)
            .setListener(object : KnightOnSubscriberListener<FixAddressModel>() {
                override fun onsuccess(model: MotherModel<FixAddressModel>?) {
                    if (model != null && model.errno == 0) {
                        val address = if (TextUtils.isEmpty(model.data?.new_address)) newPoi.address else model.data?.new_address ?: ""
                        ExceptionElemeUploadSuccessActivity.start(this@OrderEleFixAddressActivity,
                            SpannableString("顾客地址已变更"), address, true)
                        BusMessageManager.getInstance().notify(AppEvent.EventType.ORDERELEMEEXCEPTIONACTIVITY_CLOSE)
                        finish()
                    } else {
                        ToastManager.getInstance().show(model?.errmsg ?: "上传失败,请稍后重试")
                    }
                }

                override fun onfailure(t: Throwable?) {
                    ToastManager.getInstance().show("上传失败,请稍后重试")
                }
            })
    }
}
