/*
 * Declares a write task posting form fields to rider/elemelocationchange and reading a
 * FixAddressModel inside MotherModel. It sets no fields of its own; ElemeLocationCorrectTask
 * returns the same model type.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.FixAddressModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class EleLocationChangeTask : WriteKnightRxHttpTask<
        EleLocationChangeTask.Service, FixAddressModel>() {
    interface Service {
        /**
         * The endpoint comes only from this path; getData is a generic name shared by several
         * tasks here.
         */
        @POST("rider/elemelocationchange")
        @FormUrlEncoded
        fun getData(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<FixAddressModel>>
    }
}
