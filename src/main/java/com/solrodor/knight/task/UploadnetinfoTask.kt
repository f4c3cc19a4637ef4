package com.solrodor.knight.task

import com.solrodor.knight.models.UploadNetModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class UploadnetinfoTask : WriteKnightRxHttpTask<UploadnetinfoTask.Service,String>() {
    companion object {
        /**
         * The callback type matches Service.submit, which returns MotherModel<UploadNetModel>. The
         * request data comes from params.getParams().
         */
        fun submit(params:UploadNetParam,callback: (MotherModel<UploadNetModel>?) -> Unit ){
            RequestHelper.request(params.getParams(),UploadnetinfoTask(),callback)
        }
    }
    /**
     * Retrofit interface. params go into the query string and fields into the form-encoded body.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/uploadnetinfo")
        fun submit(@QueryMap params: Map<String, String>,
                   @FieldMap fields: Map<String, String>): Observable<MotherModel<UploadNetModel>>

    }
}
