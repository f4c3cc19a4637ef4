/*
 * Fetches the current rider's health certificate details by posting to rider/gethealthcardinfo.
 * The result arrives as a MotherModel, or null, in the callback. Both companion functions lead to
 * the same RequestHelper.request call.
 */
package com.solrodor.knight.my.tasks

import com.solrodor.knight.models.RiderHealthCertificateDetailModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetRiderHealthCertificateDetailTask : ReadKnightRxHttpTask<GetRiderHealthCertificateDetailTask.Service, RiderHealthCertificateDetailModel>() {
    interface Service {
        /**
         * 获取骑手健康证详情
         */
        @FormUrlEncoded
        @POST("rider/gethealthcardinfo")
        fun execute(@QueryMap queryParams: Map<String, String>,
                    @FieldMap formParams: Map<String, String>): Observable<MotherModel<RiderHealthCertificateDetailModel>>
    }

    companion object {
        /**
         * Only passes the callback on to fetchDetail.
         */
        fun request(callback: (MotherModel<RiderHealthCertificateDetailModel>?) -> Unit) = fetchDetail(callback)

        /**
         * 获取骑手健康证详情
         */
        fun fetchDetail(callback: (MotherModel<RiderHealthCertificateDetailModel>?) -> Unit) {
            // No extra request parameters are sent, so the empty map is passed along with a new
            // task instance.
            RequestHelper.request(emptyMap(), GetRiderHealthCertificateDetailTask(), callback)
        }
    }
}
