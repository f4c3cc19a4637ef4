/*
 * Sends one of two agreement-binding requests and passes successful responses back through
 * AgreementView. Each method builds a task and tags it with the presenter's simple class name. It
 * subscribes a KnightOnSubscriberListener tied to the activity and sends the task through
 * RequestManager. onDestroy cancels requests by that same tag. The onfailure handlers are empty,
 * so only a successful non-null response reaches the view.
 */
package com.solrodor.knight.supplier.presenter

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.supplier.task.BindSignnetagreementTask
import com.solrodor.knight.supplier.task.BindSupplierTask
import com.solrodor.knight.supplier.view.AgreementView

class AgreementPresenter(var activity: BaseActivity<AgreementPresenter>, var view: AgreementView) : LifecycleCallback {
    override fun onCreate() {}
    override fun onResume() {}
    override fun onPause() {}
    override fun onDestroy() {
        RequestManager.getInstance().cancel(javaClass.simpleName)
    }

    fun bindSignNetAgreement() {
        val task = BindSignnetagreementTask()
        task.tag = javaClass.simpleName
        val listener = object : KnightOnSubscriberListener<Boolean>(activity) {
            override fun onfailure(e: Throwable?) {}

            override fun onsuccess(model: MotherModel<Boolean>?) {
                // Stops here once the activity is finishing, so the view is not updated while it
                // closes.
                if (activity.isFinishing) return
                if (null == model) return
                view.onSignAgreementBound(model)
            }
        }
        // Only the sign-net path turns the listener's loading indicator on.
        listener.setShowLoading(true)
        RequestManager.getInstance().sendRequest(task).subscribe(listener)
    }

    fun bindSettlementSupplier(supplierId: String?) {
        val task = BindSupplierTask()
        task.tag = javaClass.simpleName
        val listener = object : KnightOnSubscriberListener<String>(activity) {
            override fun onfailure(e: Throwable?) {}

            override fun onsuccess(model: MotherModel<String>?) {
                // Both the model and its data must be non-null before the view sees the result.
                if (null == model || null == model.data) return
                view.onSupplierBound(model)
            }
        }
        // Only null skips the form field; an empty string such as the activity's default is still
        // sent as settlement_supplier_id.
        if (null != supplierId) {
            task.formParams.put("settlement_supplier_id", supplierId)
        }
        RequestManager.getInstance().sendRequest(task).subscribe(listener)
    }
}
