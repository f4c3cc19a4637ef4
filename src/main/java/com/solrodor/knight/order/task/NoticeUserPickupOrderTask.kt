/*
 * Declares a write task that posts form fields and query parameters to
 * rider/noticeuserpickuporder, with the reply typed as MotherModel<String>. No companion helper is
 * provided, so callers build and submit the task themselves.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class NoticeUserPickupOrderTask : WriteKnightRxHttpTask<NoticeUserPickupOrderTask.Service, String>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/noticeuserpickuporder")
        fun noticeUserPickupOrder(@QueryMap queryParams: Map<String, String>,
                                  @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<String>>
    }
}
