/*
 * Fetches a bind result and submits rider work-status changes, handing the results to an optional
 * view callback. loadBindUrl submits a task through RequestManager with a toast strategy that does
 * nothing, and passes non-null results to the view. changeWorkStatus sends the status as a string,
 * reports errors through its toast strategy, and on success updates RiderManager before telling
 * the view. onDestroy asks RequestManager to cancel using the class name as the key.
 */
package com.solrodor.knight

import com.solrodor.dns.RequestManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.ShunShouFunModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.KnightOnSubscriberListener.ToastStrategyListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.ChangeWorkStatusParam
import com.solrodor.knight.rxservices.ChangeWorkStatusTask
import com.solrodor.knight.rxservices.GetSSFBindurlTask

class ShunShouFunPresenter(private val view: ShunShouFuContract.Callback?) : ShunShouFuContract.ShunShouFuPresenter {

    /**
     * The strategy's showToast is empty, so the bind-url request is given a toast handler that
     * displays nothing.
     */
    internal object SilentToastStrategy : ToastStrategyListener<ShunShouFunModel> {

        override fun showToast(model: MotherModel<ShunShouFunModel>) {

        }
    }

    /**
     * Returns the runtime class name, which onDestroy passes to RequestManager.cancel.
     */
    fun getClassName(): String {
        return this.javaClass.name
    }

    override fun onCreate() {

    }

    override fun onResume() {

    }

    override fun onPause() {

    }

    override fun onDestroy() {
        RequestManager.getInstance().cancel(getClassName())
    }

    fun loadBindUrl() {
        RequestManager.getInstance().submit(GetSSFBindurlTask()).subscribe(object : KnightOnSubscriberListener<ShunShouFunModel>() {

            override fun onsuccess(model: MotherModel<ShunShouFunModel>?) {
                if (model != null && view != null) {
                    view.onShunShouBindResult(model)
                }
            }

            override fun onfailure(t: Throwable) {

            }
        }.setToastStrategyListener(SilentToastStrategy))
    }

    fun changeWorkStatus(status: Int) {
        ChangeWorkStatusTask.submitData(ChangeWorkStatusParam(status.toString() + ""), object : ToastStrategyListener<String> {

            // The error path forwards the whole model to the view, if one is attached.
            override fun showToast(model: MotherModel<String>) {
                view?.onErrorResponse(model)
            }
        }, { model ->
            if (model != null && model.data != null && view != null && model.errno == 0) {
                // This runs only when errno is 0 and both the model and its data are non-null.
                // RiderManager is updated first, then the view is notified, and then rider info is
                // refreshed.
                RiderManager.getInstance().changeWorkStatus(status)
                view.onRiderWorkStateChanged(status)
                RiderManager.getInstance().updateRiderInfo()
            }
        })
    }

}
