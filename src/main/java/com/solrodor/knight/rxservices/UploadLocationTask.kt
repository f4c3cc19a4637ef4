/*
 * Write task for POST rider/uploadposition whose reply is an UploadLocationModel in MotherModel.
 * Query-map entries go into the URL and field-map entries are form-encoded into the body, returned
 * as an rx Observable.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.UploadLocationModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class UploadLocationTask : WriteKnightRxHttpTask<UploadLocationTask.Service, UploadLocationModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/uploadposition")
        fun executeTask(@QueryMap queryMap: MutableMap<String, String>,
                        @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<UploadLocationModel>>
    }
}
