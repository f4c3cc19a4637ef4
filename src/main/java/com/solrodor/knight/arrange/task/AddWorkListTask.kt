/*
 * Declares a form-encoded POST to rider/addworklist that returns a String body wrapped in
 * MotherModel.
 */
package com.solrodor.knight.arrange.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class AddWorkListTask : WriteKnightRxHttpTask<AddWorkListTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/addworklist")
        fun addWorkList(@QueryMap p: Map<String, String>, @FieldMap f: Map<String, String>): Observable<MotherModel<String>>
    }
}
