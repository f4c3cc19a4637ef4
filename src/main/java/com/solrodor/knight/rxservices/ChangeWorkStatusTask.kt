/*
 * Write task for POST rider/changeworkstatus with a String result in MotherModel. The companion
 * gives callers one entry point that turns a ChangeWorkStatusParam into request parameters and
 * hands them to RequestHelper together with a new task.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ChangeWorkStatusTask : WriteKnightRxHttpTask<ChangeWorkStatusTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/changeworkstatus")
        fun changeWorkStatus(@QueryMap queryMap: MutableMap<String, String>,
                             @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<String>>
    }

    companion object {
        /**
         * Passes param.getParams(), a fresh ChangeWorkStatusTask, the optional toast listener
         * (null by default) and the callback to RequestHelper.submitData. The callback receives a
         * nullable MotherModel, so it must handle null.
         */
        fun submitData(param: ChangeWorkStatusParam,
                       listener: KnightOnSubscriberListener.ToastStrategyListener<String>? = null, callback: (MotherModel<String>?) -> Unit) {
            RequestHelper.submitData(param.getParams(), ChangeWorkStatusTask(), listener, callback)
        }
    }
}
