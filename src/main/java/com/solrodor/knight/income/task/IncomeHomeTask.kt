/*
 * Binds ReadKnightRxHttpTask to a service and to IncomeHomeModel as the result type.
 */
package com.solrodor.knight.income.task

import com.solrodor.knight.models.IncomeHomeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class IncomeHomeTask : ReadKnightRxHttpTask<IncomeHomeTask.Service, IncomeHomeModel>() {

    /**
     * A form-encoded POST to rider/incomehome, with query and form parameters as maps and the
     * reply wrapped in MotherModel.
     */
    interface Service {
        @POST("rider/incomehome")
        @FormUrlEncoded
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap fieldMap: Map<String, String>
        ): Observable<MotherModel<IncomeHomeModel>>
    }

}
