/*
 * Read task for POST rider/hasnewmsg returning NewMsgModel in MotherModel. The companion converts
 * a RequestNewMsgParam into request parameters and submits them with a fresh task through
 * RequestHelper.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.NewMsgModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class NewMsgTask : ReadKnightRxHttpTask<NewMsgTask.RxHttpService, NewMsgModel>() {

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/hasnewmsg")
        fun requestNewMsg(@QueryMap queryMap: MutableMap<String, String>,
                          @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<NewMsgModel>>
    }

    companion object {
        /**
         * Uses a named callback argument so no toast listener is passed. The callback receives a
         * nullable MotherModel and must handle null.
         */
        fun requestNewMsg(param: RequestNewMsgParam, callback: (MotherModel<NewMsgModel>?) -> Unit) {
            RequestHelper.submitData(param.getParams(), NewMsgTask(), callback = callback)
        }
    }
}
