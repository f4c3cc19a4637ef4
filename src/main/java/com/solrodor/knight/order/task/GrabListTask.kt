/*
 * Fetches the grab list from rider/grablist. query puts an optional type filter into a fresh map
 * and hands it, with a GrabListTask, to RequestHelper.request. A non-empty search number is stored
 * by the task itself into its formParams when it is constructed, so the two filters travel in
 * separate maps.
 */
package com.solrodor.knight.order.task

import android.text.TextUtils
import com.solrodor.knight.models.GrabListModel
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GrabListTask(searchNum: String = "") : ReadKnightRxHttpTask<GrabListTask.Service, GrabListModel>() {

    init {
        // An empty search number adds no search_number field: GrabListTask() sends none, while
        // GrabListTask("123") sends search_number=123.
        if (!TextUtils.isEmpty(searchNum)) {
            formParams["search_number"] = searchNum
        }
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/grablist")
        fun getGrabList(@QueryMap queryParams: Map<String, String>,
                        @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<GrabListModel>>

    }

    companion object {
        /**
         * request matches query but has no defaults, so callers must pass both filters.
         */
        fun request(type: String, searchNum: String, callback: (MotherModel<GrabListModel>?) -> Unit) = query(type, searchNum, callback)

        /**
         * 获取抢单列表
         */
        fun query(type: String = "",
                  searchNum: String = "",
                  callback: (MotherModel<GrabListModel>?) -> Unit) {
            val params = HashMap<String, String>()
            // An empty type is left out rather than sent as an empty value; query("", "7") passes
            // an empty params map but still sends search_number=7 through the task.
            if (!TextUtils.isEmpty(type)) {
                params["type"] = type
            }

            RequestHelper.request(params, GrabListTask(searchNum), callback)
        }
    }
}
