/*
 * Submits a grab-order write to rider/graborder and reports the result through a callback. request
 * passes the param's params and a new task to RequestHelper.requestWithToastStrategy along with
 * ErrorToastListener, which decides how an error message from the server is shown.
 */
package com.solrodor.knight.order.task

import android.view.Gravity
import android.text.TextUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.models.GrabOrderModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.WriteKnightRxHttpTask
import com.solrodor.knight.util.RequestHelper
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class GrabOrderTask : WriteKnightRxHttpTask<GrabOrderTask.Service, GrabOrderModel>() {
    interface Service {
        @FormUrlEncoded
        @POST("rider/graborder")
        fun getGrabList(@QueryMap queryParams: Map<String, String>,
                        @FieldMap fieldParams: Map<String, String>): Observable<MotherModel<GrabOrderModel>>
    }

    companion object {
        fun execute(param: GrabOrderParam, callback: (MotherModel<GrabOrderModel>?) -> Unit) = request(param, callback)

        fun request(param: GrabOrderParam, callback: (MotherModel<GrabOrderModel>?) -> Unit) {
            // Unlike the read tasks that rely on the default strategy, this call supplies
            // ErrorToastListener explicitly.
            RequestHelper.requestWithToastStrategy(param.params, GrabOrderTask(), ErrorToastListener, callback)
        }

        object ErrorToastListener : KnightOnSubscriberListener.ToastStrategyListener<GrabOrderModel> {
            override fun showToast(model: MotherModel<GrabOrderModel>?) {
                // A toast appears, centered on screen, only for a non-null model with a non-empty
                // errmsg; a null model or a blank message shows nothing.
                if (model != null && !TextUtils.isEmpty(model.errmsg))
                    ToastManager.getInstance().show(model.errmsg, Gravity.CENTER)
            }
        }
    }
}
