/*
 * Checks an sf_bill_id by posting it to rider/validatesfbillid and hands the resulting MotherModel
 * of CheckBillIdModel to a callback. The param object becomes a map through getParams from
 * RequestParamBase, then goes to RequestHelper.requestWithToastStrategy along with a fresh task.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.models.RequestParamBase
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class ValiDateBillIdTask : ReadKnightRxHttpTask<ValiDateBillIdTask.Service, CheckBillIdModel>() {

    companion object {
        /**
         * execute and validate are aliases, and both end in send, so they behave the same
         * whichever one is called.
         */
        fun execute(param: ValiDataBillIdParam, callback: (MotherModel<CheckBillIdModel>?) -> Unit) = send(param, callback)
        fun validate(param: ValiDataBillIdParam, callback: (MotherModel<CheckBillIdModel>?) -> Unit) = send(param, callback)

        fun send(param: ValiDataBillIdParam, callback: ((MotherModel<CheckBillIdModel>?) -> Unit)) {
            // Toast strategy that shows nothing for this request
            RequestHelper.requestWithToastStrategy(param.getParams(), ValiDateBillIdTask(),
                    KnightOnSubscriberListener.ToastStrategyListener<CheckBillIdModel> { }, callback)
        }
    }

    data class ValiDataBillIdParam(val sf_bill_id: String ):RequestParamBase()

    interface Service {
        @FormUrlEncoded
        @POST("rider/validatesfbillid")
        fun addLog(@QueryMap h: Map<String, String>, @FieldMap m: Map<String, String>): Observable<MotherModel<CheckBillIdModel>>
    }


}
