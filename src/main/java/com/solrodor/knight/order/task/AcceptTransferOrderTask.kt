/*
 * Declares the endpoint for accepting a transferred order. It is a form-encoded POST to
 * rider/accepttransferorder, and the response body is read as MotherModel<String>.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * [ 接受转单 ]
 */
class AcceptTransferOrderTask : WriteKnightRxHttpTask<AcceptTransferOrderTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/accepttransferorder")
        fun submit(@QueryMap query: Map<String, String>,
                   @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>
    }

}
