/*
 * Write task for rejecting an order transfer; its Service posts form fields to
 * rider/rejecttransferorder and emits a MotherModel with a String payload.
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
 * 拒绝转单
 */
class RejectTransferOrderTask :WriteKnightRxHttpTask<RejectTransferOrderTask.Service,String>(){

    /**
     * No parameters are set in this class, so both maps come entirely from whoever calls submit.
     */
    interface Service{
        @FormUrlEncoded
        @POST("rider/rejecttransferorder")
        fun submit(@QueryMap queryMap: Map<String, String>,
                   @FieldMap fieldMap: Map<String, String>): Observable<MotherModel<String>>

    }
}
