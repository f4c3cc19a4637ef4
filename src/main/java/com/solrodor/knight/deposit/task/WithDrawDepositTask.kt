/*
 * Declares the Retrofit service that submits a deposit withdrawal as a form-encoded POST to
 * rider/withdrawdeposit. The write-task base class is typed on it, and the response payload is
 * only a Boolean wrapped in MotherModel.
 */
package com.solrodor.knight.deposit.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * @Description : 提交提现
 */
class WithDrawDepositTask : WriteKnightRxHttpTask<WithDrawDepositTask.Service, Boolean>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/withdrawdeposit")//提现
        fun submitData(@QueryMap query: Map<String, String>, @FieldMap fieldMap: Map<String, String>): Observable<MotherModel<Boolean>>
    }
}
