/*
 * Checks a code through a form-encoded POST to rider/checkcode and reduces the outcome to a single
 * callback. checkCode copies the caller's map into the task's form parameters and builds a
 * listener that maps success to the model and failure to null. It then silences the listener's
 * toast strategy, sends the task through RequestManager and subscribes. execute is only an alias
 * for checkCode.
 */
package com.solrodor.knight.order.task

import com.solrodor.dns.RequestManager
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.net.ReadKnightRxHttpTask
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.QueryMap
import rx.Observable

class CheckCodeTask : ReadKnightRxHttpTask<CheckCodeTask.Service, String>() {

    companion object {
        fun execute(param: HashMap<String, String>, callback: (MotherModel<String>?) -> Unit) = checkCode(param, callback)

        fun checkCode(param: HashMap<String, String>,
                      callback: (MotherModel<String>?) -> Unit) {
            val task = CheckCodeTask()
            // Entries are copied into formParams at this point, so later changes to the caller's
            // map do not reach the request.
            task.formParams.putAll(param)
            val listener = object : KnightOnSubscriberListener<String>() {
                override fun onsuccess(model: MotherModel<String>?) {
                    callback.invoke(model)
                }

                // A failure reaches the caller as null, which a success carrying a null model also
                // produces. Null alone therefore does not show which of the two happened.
                override fun onfailure(t: Throwable?) {
                    callback.invoke(null)
                }
            }
            // showToast is overridden with an empty body, so this request shows no toast through
            // this strategy.
            listener.setToastStrategyListener(object :
                KnightOnSubscriberListener.ToastStrategyListener<String> {
                override fun showToast(model: MotherModel<String>?) {
                    // no toast
                }

            })
            // The listener is fully set up before subscribe, so its handlers and toast strategy
            // are in place when the response arrives.
            RequestManager.getInstance().send(task).subscribe(listener)
        }
    }

    interface Service {
        @FormUrlEncoded
        @POST("rider/checkcode")
        fun submit(@QueryMap query: Map<String, String>,
                   @FieldMap parameter: Map<String, String>): Observable<MotherModel<String>>

    }

}
