/*
 * Loads an order's details from rider/getorderdetail as a read task and hands a nullable
 * MotherModel<Order> to the callback. execute and request behave identically; both give the
 * param's params and a new task to RequestHelper.requestWithToastStrategy.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.Order
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class OrderDetailTask : ReadKnightRxHttpTask<OrderDetailTask.RxService, Order>() {
    interface RxService {
        @FormUrlEncoded
        @POST("rider/getorderdetail")
        fun getOrderDetail(@QueryMap queryParams: Map<String, String>, @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<Order>>
    }

    companion object {
        fun execute(param: GetOrderDetailParam, callback: (MotherModel<Order>?) -> Unit) = request(param, callback)

        fun request(param: GetOrderDetailParam, callback: (MotherModel<Order>?) -> Unit) {
            // Naming the callback argument skips the toast strategy parameter, so the helper's
            // default strategy applies.
            RequestHelper.requestWithToastStrategy(param.params, OrderDetailTask(), callback = callback)
        }
    }

}
