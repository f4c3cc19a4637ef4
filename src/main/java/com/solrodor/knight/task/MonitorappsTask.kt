package com.solrodor.knight.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * Submits app information described by MonitorParam.
 */
class MonitorappsTask : WriteKnightRxHttpTask<MonitorappsTask.Service,String>() {
    companion object {
        fun submit(params: MonitorParam, callBack: ((MotherModel<String>?) -> Unit)? = null) {
            // callBack may be null, so callers can ignore the result. The request data comes from
            // params.getParams().
            RequestHelper.request(params.getParams(), MonitorappsTask(), callBack)
        }
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/monitorapps")
        fun submit(@QueryMap params: Map<String, String>,
                   @FieldMap fields: Map<String, String>): Observable<MotherModel<String>>
    }
}
