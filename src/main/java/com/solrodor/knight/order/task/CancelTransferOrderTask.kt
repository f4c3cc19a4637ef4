/*
 * Declares the endpoint that cancels an order transfer, a form-encoded POST to
 * rider/canceltransferorder. Its Service method takes a URL query map and a form field map and
 * yields MotherModel<String>.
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
 * [ 取消转单 ]
 */
class CancelTransferOrderTask : WriteKnightRxHttpTask<CancelTransferOrderTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/canceltransferorder")
        fun submit(@QueryMap query: Map<String, String>,
                   @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>
    }

}
