package com.solrodor.knight.task

import com.solrodor.knight.models.AppConfigModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetAppConfigTask : ReadKnightRxHttpTask<GetAppConfigTask.Service,AppConfigModel>() {
    /**
     *获取应用配置
     */
    companion object {
        /**
         * 获取app配置信息
         */
        fun getConfig(callBack: ((MotherModel<AppConfigModel>?) -> Unit)) {
            // The config request takes no parameters, so an empty map is passed. The response
            // reaches callBack wrapped in MotherModel.
            RequestHelper.request(emptyMap(), GetAppConfigTask(), callBack)
        }
    }

    /**
     * Retrofit interface. params go into the query string and fields into the form-encoded body.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/externalapi/getconfig")
        fun execute(@QueryMap params: Map<String, String>,
                    @FieldMap fields: Map<String, String>): Observable<MotherModel<AppConfigModel>>
    }
}
