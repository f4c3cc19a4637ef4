/*
 * Read task whose Retrofit service posts to rider/realtimeemptyrunguide and emits a MotherModel
 * carrying a HeatMapPointModel.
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

/**
 *
 * 实时接口
 */
class RealtimeEmptyrunGuideTask : ReadKnightRxHttpTask<RealtimeEmptyrunGuideTask.Service,HeatMapPointModel>() {


    interface Service {
        @FormUrlEncoded
        @POST("rider/realtimeemptyrunguide")
        fun getData(@QueryMap queryMap: Map<String, String>,
                    @FieldMap fieldMap: Map<String, String>): Observable<MotherModel<HeatMapPointModel>>
    }
}
