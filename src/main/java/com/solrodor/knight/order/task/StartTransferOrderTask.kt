/*
 * Write task that starts an order transfer by posting form fields to rider/starttransferorder; the
 * Service emits a MotherModel whose payload is a String.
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
 * 开始转单
 */
class StartTransferOrderTask : WriteKnightRxHttpTask<StartTransferOrderTask.Service, String>() {


    interface Service {
        @FormUrlEncoded
        @POST("rider/starttransferorder")
        fun submit(@QueryMap h: Map<String, String>, @FieldMap m: Map<String, String>): Observable<MotherModel<String>>
    }
}
