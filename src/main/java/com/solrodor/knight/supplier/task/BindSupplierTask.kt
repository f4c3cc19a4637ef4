/*
 * Declares the Retrofit service behind the settlement supplier task: a form-encoded POST to
 * rider/bindsettlementsupplier with a query map and form fields, emitting MotherModel<String>,
 * which the activity compares with "true".
 */
package com.solrodor.knight.supplier.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class BindSupplierTask : WriteKnightRxHttpTask<BindSupplierTask.Service, String>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/bindsettlementsupplier")
        fun bindSupplier(@QueryMap query: Map<String, String>,
                         @FieldMap params: Map<String, String>): Observable<MotherModel<String>>
    }
}
