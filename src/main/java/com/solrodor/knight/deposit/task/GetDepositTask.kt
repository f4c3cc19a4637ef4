/*
 * Declares the Retrofit service for a form-encoded POST to rider/deposithome that returns the
 * deposit summary wrapped in MotherModel as an Rx Observable. The read-task base class is typed on
 * this service and DepositModel.
 */
package com.solrodor.knight.deposit.task

import com.solrodor.knight.models.DepositModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * @Description : 保证金详情
 */
class GetDepositTask : ReadKnightRxHttpTask<GetDepositTask.Service, DepositModel>() {
    interface Service {
        /**
         * Query map entries go on the URL, and field map entries are form-encoded into the body.
         */
        @FormUrlEncoded
        @POST("rider/deposithome")
        fun getData(@QueryMap query: Map<String, String>, @FieldMap fieldMap: Map<String, String>)
                : Observable<MotherModel<DepositModel>>
    }
}
