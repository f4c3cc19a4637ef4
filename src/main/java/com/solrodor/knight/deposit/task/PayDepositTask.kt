/*
 * Declares the Retrofit service that submits a deposit top-up as a form-encoded POST to
 * rider/paydeposit. The response is a PayUrlModel in MotherModel, and it is typed onto the
 * write-task base class, unlike the read tasks.
 */
package com.solrodor.knight.deposit.task

import com.solrodor.knight.models.PayUrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * @Description : 提交充值
 */
class PayDepositTask : WriteKnightRxHttpTask<PayDepositTask.Service, PayUrlModel>() {
    interface Service {
        /**
         * The method is named submitData, not getData as in the read tasks, and takes the same
         * query and form maps.
         */
        @FormUrlEncoded
        @POST("rider/paydeposit")//提交充值
        fun submitData(@QueryMap query: Map<String, String>, @FieldMap fieldMap: Map<String, String>): Observable<MotherModel<PayUrlModel>>
    }
}
