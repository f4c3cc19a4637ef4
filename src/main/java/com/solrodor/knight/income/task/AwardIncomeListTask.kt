/*
 * Binds ReadKnightRxHttpTask to a service and to AwardModel as the result type.
 */
package com.solrodor.knight.income.task

import com.solrodor.knight.models.AwardModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class AwardIncomeListTask : ReadKnightRxHttpTask<AwardIncomeListTask.Service, AwardModel>() {

    /**
     * A form-encoded POST to rider/getrewardincomelist, with query and form parameters given as
     * maps and a MotherModel-wrapped reply.
     */
    interface Service {
        @POST("rider/getrewardincomelist")
        @FormUrlEncoded
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap fieldMap: Map<String, String>
        ): Observable<MotherModel<AwardModel>>
    }

}
