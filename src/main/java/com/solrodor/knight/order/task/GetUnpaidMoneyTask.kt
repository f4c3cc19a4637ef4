/*
 * Declares a read task whose Retrofit service posts form-encoded fields, plus query parameters, to
 * rider/getunpaidmoney and emits the reply as an RxJava Observable of MotherModel<UnpaidModel>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.UnpaidModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetUnpaidMoneyTask : ReadKnightRxHttpTask<GetUnpaidMoneyTask.Service, UnpaidModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/getunpaidmoney")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<UnpaidModel>>
    }
}
