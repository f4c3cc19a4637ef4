/*
 * Sends a form-encoded POST to rider/resendcode and gets back a MotherModel wrapping a String. The
 * caller's map and callback go to RequestHelper.request together with a new instance of this task.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ReSendCodeTask : ReadKnightRxHttpTask<ReSendCodeTask.Service, String>() {

    companion object {
        /**
         * Plain alias of send, so both names start the same request.
         */
        fun execute(param: HashMap<String, String>, callback: (MotherModel<String>?) -> Unit) = send(param, callback)

        fun send(param: HashMap<String, String>, callback: (MotherModel<String>?) -> Unit) {
            RequestHelper.request(param, ReSendCodeTask(), callback)
        }
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/resendcode")
        fun submit(@QueryMap h: Map<String, String>, @FieldMap m: Map<String, String>): Observable<MotherModel<String>>

    }
}
