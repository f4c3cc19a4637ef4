/*
 * Requests the pay cost list for an order from rider/payconstlist and returns a nullable
 * MotherModel<PayConstListModel> through a callback. The companion forwards execute to request,
 * which builds a new task and lets RequestHelper.requestWithToastStrategy run it with the
 * PayConstParam params.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.PayConstListModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class PayConstListTask : ReadKnightRxHttpTask<PayConstListTask.Service, PayConstListModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/payconstlist")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<PayConstListModel>>
    }


    companion object {
        fun execute(param: PayConstParam, callback: (MotherModel<PayConstListModel>?) -> Unit) = request(param, callback)

        fun request(param: PayConstParam, callback: (MotherModel<PayConstListModel>?) -> Unit) {
            // The named callback leaves the toast strategy at the helper's default.
            RequestHelper.requestWithToastStrategy(param.params, PayConstListTask(), callback = callback)
        }
    }
}
