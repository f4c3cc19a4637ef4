/*
 * Sends a cancel request built from caller-supplied form fields and hands any non-null response to
 * the CodeCallback. Each request is tagged with the presenter's class name, so onDestroy can
 * cancel whatever is still pending.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.CancelOrderTask
import com.solrodor.knight.order.view.CodeCallback

class CancelOrderPresenter(private val activity: BaseActivity<CancelOrderPresenter>, val view: CodeCallback) :
    LifecycleCallback {
    override fun onCreate() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {
        // Uses the same tag that cancelOrder sets, so pending cancel requests stop reporting to
        // the view once the screen is destroyed.
        RequestManager.getInstance().cancel(this.javaClass.name)
    }

    fun cancelOrder(map: Map<String, String>) {
        val cancelOrderTask = CancelOrderTask()
        cancelOrderTask.setTAG(this.javaClass.name)
        val cancelOrderListener = object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(t: Throwable?) {}
            override fun onsuccess(model: MotherModel<String>?) {
                // A null model is dropped, and failures are ignored too, so the view only ever
                // hears of non-null results.
                if (null != model) {
                    view.onResult(model)
                }
            }
        }
        cancelOrderTask.formParams.putAll(map)
        RequestManager.getInstance().add(cancelOrderTask).subscribe(cancelOrderListener)
    }
}
