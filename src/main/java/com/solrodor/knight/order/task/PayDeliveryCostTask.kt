/*
 * Declares a read task for rider/paydeliverycost returning MotherModel<PayModel>. The class is
 * marked deprecated, so the compiler warns wherever it is used, and it has no companion helper.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.PayModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

@Deprecated("作废的方法")
class PayDeliveryCostTask : ReadKnightRxHttpTask<PayDeliveryCostTask.Service, PayModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/paydeliverycost")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<PayModel>>
    }
}
