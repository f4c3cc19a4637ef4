/*
 * Read task for POST rider/getupdate returning CheckUpgradeModel in MotherModel. Both parameters
 * are annotated @FieldMap, so both maps are form-encoded into the body and nothing is added to the
 * URL query.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.CheckUpgradeModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

class CheckupgradeTask : ReadKnightRxHttpTask<CheckupgradeTask.RxHttpService, CheckUpgradeModel>() {

    interface RxHttpService {
        @FormUrlEncoded
        @POST("rider/getupdate")
        fun checkUpgrade(@FieldMap noQueryMap: MutableMap<String, String>,
                         @FieldMap formParams: MutableMap<String, String>): Observable<MotherModel<CheckUpgradeModel>>
    }
}
