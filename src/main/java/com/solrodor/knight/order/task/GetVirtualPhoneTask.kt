/*
 * Declares a read task whose Retrofit service posts form fields and query parameters to
 * rider/getvirtualphone and emits MotherModel<VirtualPhoneModel>. The class adds nothing beyond
 * the Service interface and what it inherits from ReadKnightRxHttpTask.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.VirtualPhoneModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetVirtualPhoneTask : ReadKnightRxHttpTask<GetVirtualPhoneTask.Service, VirtualPhoneModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/getvirtualphone")
        fun getData(@QueryMap queryParams: Map<String, String>,
                    @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<VirtualPhoneModel>>
    }
}
