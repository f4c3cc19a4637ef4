/*
 * Write task for POST rider/msgread with a String result in MotherModel. The caller's id map is
 * copied into the form fields when the task is created.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class OrderMsgReadTask(mMapIds: MutableMap<String, String>) : WriteKnightRxHttpTask<OrderMsgReadTask.Service, String>() {

    /**
     * Copies every entry of the caller's map into formParams. An entry whose key already exists
     * there replaces the old value.
     */
    init {
        formParams.putAll(mMapIds)
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/msgread")
        fun confirmAllMsg(@QueryMap queryMap: MutableMap<String, String>,
                          @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<String>>
    }

}
