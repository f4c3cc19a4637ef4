/*
 * Binds a bill id to an order with a form-encoded POST to rider/bindsfbillid. Unlike the
 * String-result tasks beside it, this one parses the response as MotherModel<CheckBillIdModel>.
 * Both execute and bindSFBillId send a BindSFBillIdParam's params through RequestHelper with a
 * fresh task.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.CheckBillIdModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * [ 绑定运单号 ]
 */
class BindSFBillIdTask : WriteKnightRxHttpTask<BindSFBillIdTask.Service, CheckBillIdModel>() {

    interface Service {
        @FormUrlEncoded
        @POST("rider/bindsfbillid")
        fun bindData(@QueryMap query: Map<String, String>,
                     @FieldMap parameter: Map<String, String>): Observable<MotherModel<CheckBillIdModel>>
    }

    companion object {
        /**
         * execute simply calls bindSFBillId, so both names share one code path.
         */
        fun execute(param: BindSFBillIdParam, callback: (MotherModel<CheckBillIdModel>?) -> Unit) = bindSFBillId(param, callback)

        fun bindSFBillId(param: BindSFBillIdParam,
                         callback: (MotherModel<CheckBillIdModel>?) -> Unit) {
            RequestHelper.request(param.params, BindSFBillIdTask(), callback = callback)
        }
    }

}
