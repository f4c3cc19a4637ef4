/*
 * Fetches a PayModel from rider/getdeliveryprice through several companion entry points that
 * differ only in parameter type and callback shape. Weight, fetch-address and send-address queries
 * all reach queryPrice, which passes the param map and a new task to RequestHelper.request. The
 * insured query uses RequestHelper.requestWithTask instead, whose callback also receives the task.
 */
package com.solrodor.knight.order.task

import com.solrodor.knight.models.PayModel
import com.solrodor.knight.models.RequestParamBase
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GetDeliveryPriceTask : ReadKnightRxHttpTask<GetDeliveryPriceTask.Service, PayModel>() {

    companion object {
        // RequestHelper always hands the task back, so callers may use it without a null check.
        @Suppress("UNCHECKED_CAST")
        fun execute(param: PriceInsuredParam, callback: (MotherModel<PayModel>?, GetDeliveryPriceTask) -> Unit) =
                queryPriceInsured(param, callback as (MotherModel<PayModel>?, GetDeliveryPriceTask?) -> Unit)
        /**
         * Kotlin picks an execute overload by argument type: a PriceWeightParam comes here, a
         * PriceInsuredParam goes to the form whose callback takes two arguments.
         */
        fun execute(param: PriceWeightParam, callback: (MotherModel<PayModel>?) -> Unit) = queryPriceByWeight(param, callback)
        /**
         * fetchPrice and fetchSendPrice only forward to the address queries below; either name
         * gives the same request.
         */
        fun fetchPrice(param: PriceFetchAddressParam, callback: (MotherModel<PayModel>?) -> Unit) = queryPriceByFetchAddress(param, callback)
        fun fetchSendPrice(param: PriceSendAddressParam, callback: (MotherModel<PayModel>?) -> Unit) = queryPriceBySendAddress(param, callback)


        /**
         * Shared by the three single-callback queries; it takes any RequestParamBase, so only the
         * typed wrappers keep callers to the right param classes.
         */
        private fun queryPrice(paramMap: RequestParamBase, callback: (MotherModel<PayModel>?) -> Unit) {
            RequestHelper.request(paramMap.params, GetDeliveryPriceTask(), callback)
        }

        fun queryPriceByWeight(paramMap: PriceWeightParam, callback: (MotherModel<PayModel>?) -> Unit) {
            queryPrice(paramMap, callback)
        }

        fun queryPriceBySendAddress(paramMap: PriceSendAddressParam, callback: (MotherModel<PayModel>?) -> Unit) {
            queryPrice(paramMap, callback)
        }

        fun queryPriceByFetchAddress(paramMap: PriceFetchAddressParam, callback: (MotherModel<PayModel>?) -> Unit) {
            queryPrice(paramMap, callback)
        }

        fun queryPriceInsured(param: PriceInsuredParam,
                              callback: (MotherModel<PayModel>?, GetDeliveryPriceTask?) -> Unit) {
            // Each call builds its own GetDeliveryPriceTask and passes it to requestWithTask; the
            // callback's second argument is typed nullable here, while the execute overload above
            // casts it to a non-null type.
            RequestHelper.requestWithTask(param.params, GetDeliveryPriceTask(), callback = callback)
        }

    }

    /**
     * All entry points above share this one Service, so every price query hits the same path with
     * form fields in the body.
     */
    interface Service {
        @FormUrlEncoded
        @POST("rider/getdeliveryprice")
        fun getData(
                @QueryMap queryParams: MutableMap<String, String>,
                @FieldMap formParams: MutableMap<String, String>
        ): Observable<MotherModel<PayModel>>
    }
}
