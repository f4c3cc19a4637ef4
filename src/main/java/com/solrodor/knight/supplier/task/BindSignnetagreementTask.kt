/*
 * Declares the Retrofit service behind the sign-net agreement task: a form-encoded POST to
 * rider/signnetagreement with a query map and form fields, emitting MotherModel<Boolean> to match
 * the presenter's Boolean listener.
 */
package com.solrodor.knight.supplier.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class BindSignnetagreementTask : WriteKnightRxHttpTask<BindSignnetagreementTask.Service, Boolean>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/signnetagreement")
        fun bindSupplier(@QueryMap query: Map<String, String>,
                         @FieldMap params: Map<String, String>): Observable<MotherModel<Boolean>>
    }
}
