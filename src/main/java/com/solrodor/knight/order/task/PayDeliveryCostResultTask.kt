/*
 * Queries the outcome of a delivery-cost payment at rider/paydeliverycostresult and delivers a
 * nullable MotherModel<PayResultModel> to a callback. execute simply calls request, which submits
 * a new task through RequestHelper.requestWithToastStrategy using the PayResultParam params.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.PayResultModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class PayDeliveryCostResultTask : ReadKnightRxHttpTask<PayDeliveryCostResultTask.Service, PayResultModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/paydeliverycostresult")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<PayResultModel>>
    }

    companion object {
        fun execute(param: PayResultParam, callback: (MotherModel<PayResultModel>?) -> Unit) = request(param, callback)

        fun request(param: PayResultParam, callback: (MotherModel<PayResultModel>?) -> Unit) {
            // No toast strategy is passed, so the helper's default for that parameter is used.
            RequestHelper.requestWithToastStrategy(param.params, PayDeliveryCostResultTask(), callback = callback)
        }
    }
}
