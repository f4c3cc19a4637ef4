/*
 * Completes an order with a form POST to rider/completeorder whose payload is a String inside
 * MotherModel. Callers go through the companion: execute forwards to submit, which hands the param
 * map, a new task, ErrorToastListener and the callback to RequestHelper.requestWithToast. The
 * listener decides which error codes raise a centred toast.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.Code
import android.text.TextUtils
import android.view.Gravity
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class CompleteOrderTask : WriteKnightRxHttpTask<CompleteOrderTask.Service, String>() {
    interface Service {
        @POST("rider/completeorder")
        @FormUrlEncoded
        fun completeOrder(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<String>>
    }

    companion object {
        /**
         * Same behaviour as submit under a second name; both reach one request path.
         */
        fun execute(params: CompleteOrderParam, callback: (MotherModel<String>?) -> Unit) = submit(params, callback)

        fun submit(params: CompleteOrderParam, callback: (MotherModel<String>?) -> Unit) {
            // A new CompleteOrderTask is built on each call, so no task instance is reused across
            // requests.
            RequestHelper.requestWithToast(params.params, CompleteOrderTask(), ErrorToastListener, callback)
        }

        /**
         * A singleton with no fields, passed to every submit call.
         */
        object ErrorToastListener : KnightOnSubscriberListener.ToastStrategyListener<String> {
            override fun showToast(data: MotherModel<String>) {
                when (data.errno) {
                    // errno 0 and CODE_OVER_DISTANCE show nothing here; for example errno 0 with a
                    // non-empty errmsg still gives no toast.
                    0, Code.CODE_OVER_DISTANCE -> {
                        // do nothing
                    }
                    else -> {
                        // Any other errno toasts errmsg only if it is non-null and not
                        // zero-length; a message of spaces would still be shown.
                        if (!TextUtils.isEmpty(data.errmsg)) {
                            ToastManager.getInstance().show(data.errmsg, Gravity.CENTER)
                        }
                    }
                }
            }
        }
    }
}
