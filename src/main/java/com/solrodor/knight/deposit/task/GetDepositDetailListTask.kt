/*
 * Declares the Retrofit service for a form-encoded POST to rider/getdepositdetaillist that returns
 * the deposit detail list as an Rx Observable of MotherModel around DepositListModel. The
 * read-task base class is typed on this service and that payload.
 */
package com.solrodor.knight.deposit.task

import com.solrodor.knight.models.DepositListModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

/**
 * @Description : 保证金明细
 */
class GetDepositDetailListTask : ReadKnightRxHttpTask<GetDepositDetailListTask.Service, DepositListModel>() {
    interface Service {
        /**
         * Query map entries go on the URL, and field map entries are form-encoded into the request
         * body.
         */
        @FormUrlEncoded
        @POST("rider/getdepositdetaillist")
        fun getData(@QueryMap query: Map<String, String>, @FieldMap fieldMap: Map<String, String>)
                : Observable<MotherModel<DepositListModel>>
    }
}
