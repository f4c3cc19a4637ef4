/*
 * Drives the order-transfer screen: it fetches or searches transfer riders and starts a transfer,
 * passing each result or failure to the TransferContract view. Every task is tagged with this
 * class's name, which is the tag onDestroy cancels by, so requests still running at destruction
 * are cancelled through RequestManager. The other lifecycle hooks do nothing. Null success models
 * are ignored, and isRetry is passed to the listener's setShowLoading.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.models.OrderTransferRiderModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.GetTransferRiderTask
import com.solrodor.knight.order.task.SearchTransferRiderTask
import com.solrodor.knight.order.task.StartTransferOrderTask
import com.solrodor.knight.order.view.TransferContract

class TransferOrderPresenter(private val activity: BaseActivity<TransferOrderPresenter>,
                             val view: TransferContract) : LifecycleCallback {
  override fun onCreate() {

  }

  override fun onResume() {

  }

  override fun onPause() {
  }

  override fun onDestroy() {
    RequestManager.getInstance().cancel(javaClass.name)
  }

  /**
   * Sends the keyword as the phone_number form field. A non-null result goes to onTransferError
   * and a failure goes to onFinish.
   */
  fun searchTransferRider(keyword: String, isRetry: Boolean) {
    val task = SearchTransferRiderTask()
    task.tag = javaClass.name
    task.formParams["phone_number"] = keyword
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<OrderTransferRiderModel>(activity) {
          override fun onfailure(throwable: Throwable?) {
            view.onFinish()
          }

          override fun onsuccess(model: MotherModel<OrderTransferRiderModel>?) {
            if (model != null) view.onTransferError(model)
          }

        }.apply { setShowLoading(isRetry) })
  }

  /**
   * Copies every param into the form and suppresses all response toasts with NoOpToastStrategy.
   * Success goes to onCancelResult and failure goes to onCancel.
   */
  fun startTransfer(params: Map<String, String>) {
    val task = StartTransferOrderTask()
    task.tag = javaClass.name
    task.formParams.putAll(params)
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<String>(activity) {
          override fun onfailure(throwable: Throwable?) {
            view.onCancel()
          }

          override fun onsuccess(model: MotherModel<String>?) {
            if (model != null) view.onCancelResult(model)
          }

        }.apply { setToastStrategyListener(NoOpToastStrategy) })
  }

  /**
   * Requests the rider list with no form params; isRetry controls the listener's loading
   * state.
   */
  fun getTransferRider(isRetry: Boolean) {
    // A non-null result goes to onTransferResult and a failure goes to onLoadError.
    val task = GetTransferRiderTask()
    task.tag = javaClass.name
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<OrderTransferRiderModel>(activity) {
          override fun onfailure(throwable: Throwable?) {
            view.onLoadError()
          }

          override fun onsuccess(model: MotherModel<OrderTransferRiderModel>?) {
            if (model != null) view.onTransferResult(model)
          }

        }.apply { setShowLoading(isRetry) })
  }
}
