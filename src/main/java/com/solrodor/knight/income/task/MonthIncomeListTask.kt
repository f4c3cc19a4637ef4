/*
 * Binds ReadKnightRxHttpTask to a service and to MonthIncomeModel as the result type.
 */
package com.solrodor.knight.income.task

import com.solrodor.knight.models.MonthIncomeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class MonthIncomeListTask : ReadKnightRxHttpTask<MonthIncomeListTask.Service, MonthIncomeModel>() {

    /**
     * A form-encoded POST to rider/getincomebymonth; both parameter maps are passed as given, and
     * the reply arrives wrapped in MotherModel.
     */
    interface Service {
        @POST("rider/getincomebymonth")
        @FormUrlEncoded
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap fieldMap: Map<String, String>
        ): Observable<MotherModel<MonthIncomeModel>>
    }

}
