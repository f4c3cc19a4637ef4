/*
 * Lets an order's address be changed in two steps. getDeliveryPrice quotes the new address and
 * keeps the returned PayModel. changeAddress then submits the change using that model's patch and
 * try_token, and sends empty strings for them if no quote has succeeded yet. Both requests report
 * to the PayContract only while the activity is not finishing, and onDestroy cancels requests
 * carrying the class-name tag.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.PayModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.ChangeOrderAddressTask
import com.solrodor.knight.order.task.GetDeliveryPriceTask
import com.solrodor.knight.order.task.PriceFetchAddressParam
import com.solrodor.knight.order.task.PriceSendAddressParam
import com.solrodor.knight.order.view.PayContract

class ChangeAddressPresenter(
    private val activity: BaseActivity<*>,
    private val view: PayContract,
    private val order: Order
) : LifecycleCallback {

    /**
     * A getter, so it is recomputed on each read, but it always yields the class name, matching
     * the tag that onDestroy cancels.
     */
    private val tag get() = this.javaClass.name
    /**
     * Set only from a non-null price quote and read by changeAddress, where null falls back to an
     * empty patch and try_token.
     */
    private var payModel: PayModel? = null

    override fun onCreate() {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onDestroy() {
        RequestManager.getInstance().cancel(tag)
    }

    fun changeAddress(key: String) {
        val task = ChangeOrderAddressTask()
        task.setTAG(tag)
        task.formParams.put("patch", payModel?.patch ?: "")
        task.formParams.put("order_id", order.order_id ?: "")
        task.formParams.put("try_token", payModel?.try_token ?: "")
        task.formParams.put("exception_key", key)

        val listener = object : KnightOnSubscriberListener<String>() {
            override fun onfailure(t: Throwable?) {
                if (activity.isFinishing.not()) {
                    view.onPayFinish()
                }
            }

            override fun onsuccess(model: MotherModel<String>?) {
                if (activity.isFinishing.not()) {
                    view.onPayError(model)
                }
            }
        }
        RequestManager.getInstance().add(task).subscribe(listener)
    }

    fun getDeliveryPrice(lat: String, lng: String, address: String, isFetchAddress: Boolean) {
        val callback: (MotherModel<PayModel>?) -> Unit = { motherModel: MotherModel<PayModel>? ->
            if (activity.isFinishing.not()) {
                // A null model from the price call goes to onPayStart and leaves payModel
                // unchanged, so an earlier quote still feeds changeAddress.
                if (motherModel != null) {
                    payModel = motherModel.data
                    view.onPayResult(motherModel)
                } else {
                    view.onPayStart()
                }
            }
        }

        // The flag only chooses the param type and the fetch method. Both params are built from
        // the same order fields, with weight and declared value turned into strings.
        if (isFetchAddress) {
            val param = PriceFetchAddressParam(
                order.order_id,
                order.weight.toString(),
                address,
                lng,
                lat,
                order.insured_info.declared_value.toString(),
                order.insured_info.goods_type
            )
            GetDeliveryPriceTask.fetchPrice(param, callback)
        } else {
            val param = PriceSendAddressParam(
                order.order_id,
                order.weight.toString(),
                address,
                lng,
                lat,
                order.insured_info.declared_value.toString(),
                order.insured_info.goods_type
            )
            GetDeliveryPriceTask.fetchSendPrice(param, callback)
        }
    }
}
