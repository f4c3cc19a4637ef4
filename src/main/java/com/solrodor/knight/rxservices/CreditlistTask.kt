/*
 * Read task for POST rider/creditlist returning a CreditListModel in MotherModel. Paging values
 * given to the constructor are stored as form fields before any request is built.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.CreditListModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class CreditlistTask(pageIdx: Int, perPage: Int) : ReadKnightRxHttpTask<CreditlistTask.Service, CreditListModel>() {

    /**
     * Both numbers are stored as decimal strings, for example pageIdx 2 and perPage 20 become "2"
     * and "20".
     */
    init {
        formParams["page_index"] = pageIdx.toString()
        formParams["per_page"] = perPage.toString()
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/creditlist")
        fun getCreditlist(@QueryMap queryMap: MutableMap<String, String>,
                          @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<CreditListModel>>
    }
}
