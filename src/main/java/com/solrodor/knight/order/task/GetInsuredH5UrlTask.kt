/*
 * Requests the insured H5 URL from rider/getinsuredh5url. execute forwards to request, which
 * passes the param's params map and a fresh task to RequestHelper.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.InsuredH5UrlModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetInsuredH5UrlTask : ReadKnightRxHttpTask<GetInsuredH5UrlTask.Service, InsuredH5UrlModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/getinsuredh5url")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap field: Map<String, String>): Observable<MotherModel<InsuredH5UrlModel>>
    }

    companion object {
        /**
         * This is only an alias for request, with the same arguments and no extra behaviour.
         */
        fun execute(param: GetInsuredH5UrlParam, callback: (MotherModel<InsuredH5UrlModel>?) -> Unit) = request(param, callback)

        fun request(param: GetInsuredH5UrlParam, callback: (MotherModel<InsuredH5UrlModel>?) -> Unit) {
            // Naming callback skips RequestHelper's third parameter, so that parameter keeps its
            // default. The callback may receive null instead of a MotherModel.
            RequestHelper.request(param.params, GetInsuredH5UrlTask(), callback = callback)
        }
    }
}
