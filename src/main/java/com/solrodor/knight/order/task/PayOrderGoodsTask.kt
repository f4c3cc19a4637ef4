/*
 * Starts an order goods payment at rider/payordergoods without going through RequestHelper.
 * request copies the caller's map into the task's formParams, submits the task to RequestManager
 * and subscribes a PayUrlSubscriber to the result. The subscriber invokes the callback with the
 * model, or with null on failure, and then removes the task from RequestManager.
 */
package com.solrodor.knight.order.task

import com.solrodor.dns.RequestManager
import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable


class PayOrderGoodsTask : WriteKnightRxHttpTask<PayOrderGoodsTask.Service, PayUrlModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/payordergoods")
        fun payOrder(@QueryMap queryParams: Map<String, String>,
                     @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<PayUrlModel>>
    }

    companion object {
        fun execute(params: HashMap<String, String>, callback: (MotherModel<PayUrlModel>?) -> Unit) = request(params, callback)

        fun request(params: HashMap<String, String>, callback: (MotherModel<PayUrlModel>?) -> Unit) {
            val task = PayOrderGoodsTask()
            // putAll keeps existing formParams entries unless the caller's map has the same key,
            // in which case the caller's value replaces it.
            task.formParams.putAll(params)
            val subscriber = PayUrlSubscriber(callback, task)
            // The same task object is given to the subscriber so that it can remove exactly this
            // task from RequestManager once the call ends.
            RequestManager.getInstance().submit(task)
                .subscribe(subscriber)
        }

        private class PayUrlSubscriber(private val callback: (MotherModel<PayUrlModel>?) -> Unit, private val task: PayOrderGoodsTask) : KnightOnSubscriberListener<PayUrlModel>() {
            override fun onfailure(t: Throwable) {
                // A failure reaches the callback as null, the same value a successful call with a
                // null model produces, so callers cannot tell the two apart from the argument
                // alone.
                callback.invoke(null)
                RequestManager.getInstance().remove(task)
            }

            override fun onsuccess(model: MotherModel<PayUrlModel>?) {
                // In both branches the callback runs first and the task is removed afterwards.
                callback.invoke(model)
                RequestManager.getInstance().remove(task)
            }
        }
    }
}
