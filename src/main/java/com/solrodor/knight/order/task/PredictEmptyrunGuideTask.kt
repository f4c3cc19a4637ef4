/*
 * Read task for the smart-dispatch heat map. Its Service posts a query map and a form field map to
 * rider/predictemptyrunguide and yields a MotherModel of HeatMapPointModel.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.HeatMapPointModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

//智能调度热点图接口
class PredictEmptyrunGuideTask : ReadKnightRxHttpTask<PredictEmptyrunGuideTask.Service, HeatMapPointModel>() {

    interface Service {
        /**
         * Retrofit requires form encoding for the FieldMap parameter below.
         */
        @FormUrlEncoded
        @POST("rider/predictemptyrunguide")
        fun getData(@QueryMap queryParamter: Map<String, String>,
                    @FieldMap requestParamter: Map<String, String>): Observable<MotherModel<HeatMapPointModel>>
    }
}
