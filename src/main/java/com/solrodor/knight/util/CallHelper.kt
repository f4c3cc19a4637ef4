/*
 * Places a phone call to an order's contact through a virtual number fetched from the server. The
 * three public entry points all forward to callVirtualPhone, which sends a GetVirtualPhoneTask
 * carrying the order id and lets a VirtualPhoneSubscriber handle the reply. When the reply has
 * is_confuse_toast set to 1, the subscriber first shows a confirmation dialog quoting the virtual
 * number, and its confirm button dials. When the value is 0, it dials at once.
 */
package com.solrodor.knight.util

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.VirtualPhoneModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.GetVirtualPhoneTask
import com.solrodor.util.IntentUtils

/**
 * 拨打主叫工具类
 */
object CallHelper {
    /**
     * Returns the object itself, so callers written against a singleton getter reach the same
     * instance.
     */
    val instance: CallHelper get() = this

    /** Calls the customer or pickup user through the order's virtual number (see callVirtualPhone). */
    fun call(activity: BaseActivity<*>, orderId: String, phone: String, tag: String) = callVirtualPhone(activity, orderId, phone, tag)
    fun callCustomer(activity: BaseActivity<*>, orderId: String, phone: String, tag: String) = callVirtualPhone(activity, orderId, phone, tag)
    fun callFetchUser(activity: BaseActivity<*>, orderId: String, phone: String, tag: String) = callVirtualPhone(activity, orderId, phone, tag)

    /**
     * 获取虚拟号码
     * @param orderId 订单id
     * @param tag 请求标识
     */
    fun callVirtualPhone(activity: BaseActivity<*>, orderId: String,  //订单id
                                phone: String,
                                tag: String) { // 请求标识
        val task = GetVirtualPhoneTask()
        task.TAG = tag
        task.formParams.put("order_id", orderId)
        // The activity is passed twice: once kept for the isFinishing check and for dialogs, and
        // once as the Context for the base listener.
        val subscriber = VirtualPhoneSubscriber(activity, activity)
        RequestManager.getInstance().send(task).setListener(subscriber)
    }

    class VirtualPhoneSubscriber(private val activity: BaseActivity<*>, context: Context) : KnightOnSubscriberListener<VirtualPhoneModel>(context) {
        override fun onsuccess(t: MotherModel<VirtualPhoneModel>?) {
            // The reply may arrive after the screen has started closing; in that case no dialog is
            // shown and no call is placed.
            if (!activity.isFinishing) {
                // A null model or null data does nothing.
                t?.data?.let { data ->
                    if (data.is_confuse_toast == 1) {// 是否安全呼叫
                        val dialog = DialogHelper.showDualButtonDialog(activity,
                                "已启用隐私保护，顾客隐私号码为：" + data.virtual_phone,
                                "拨打虚拟号码", R.color.color_e7091d,
                                activity.getString(R.string.cancel),
                                CallDialogClickListener(data, this), CancelDialogClickListener)
                        dialog.show()
                    }else if (data.is_confuse_toast == 0) {// 进行拨号
                        val dialPhoneNumber = "tel:" + data.virtual_phone
                        try {
                            // Exceptions from starting the call intent, such as
                            // ActivityNotFoundException when no dialer is available, are caught
                            // and ignored.
                            activity.startActivity(IntentUtils.getCallIntent(Uri.parse(dialPhoneNumber)))
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        /**
         * Request failures lead to no action in this class.
         */
        override fun onfailure(t: Throwable?) {

        }


        /**
         * Keeps the model and the subscriber so that the confirm button dials the same virtual
         * number the dialog showed, from the subscriber's activity.
         */
        class CallDialogClickListener(virtualPhoneModel: VirtualPhoneModel, val subscriber: VirtualPhoneSubscriber) : DialogInterface.OnClickListener {
            private val model: VirtualPhoneModel
            init {
                model = virtualPhoneModel
            }
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
                val dialPhoneNumber = "tel:" + model!!.virtual_phone
                try {
                    subscriber.activity.apply {
                        startActivity(IntentUtils.getCallIntent(Uri.parse(dialPhoneNumber)))
                    }
                } catch (e: Exception) {
                }
            }
        }

        /**
         * This listener holds no state, so one shared object serves every dialog.
         */
        object CancelDialogClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        }
    }

}
