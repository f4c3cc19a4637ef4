/*
 * Runs the contact-failed check for an order, a form-encoded POST to rider/elemecontactfailedcheck
 * whose result is MotherModel<Boolean>. The three constructor arguments become form parameters
 * when the task is built, so each instance carries one order's values.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * [ 联系失败检测 ]
 */
class CheckContactFailedTask(orderId: String,
                             orderStatus: String,
                             deliveryType: String) : ReadKnightRxHttpTask<CheckContactFailedTask.Service, Boolean>() {

    /**
     * The values go in under the fixed keys order_id, order_status and delivery_type, once, at
     * construction. There is no companion helper, so the caller must send the task.
     */
    init {
        formParams.put("order_id", orderId)
        formParams.put("order_status", orderStatus)
        formParams.put("delivery_type", deliveryType)
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/elemecontactfailedcheck")
        fun checkContactFailed(@QueryMap query: Map<String, String>,
                               @FieldMap parameter: Map<String, String>): Observable<MotherModel<Boolean>>

    }

}
