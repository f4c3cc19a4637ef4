/*
 * Sends three order actions through RequestManager and hands each outcome to the result view:
 * onSubmit runs ArrivedShopTask, onStart runs EndAcceptOrderTask and onResend runs
 * BeginAcceptOrderTask. Each call builds a new task, tags it with the same fixed string, and wires
 * failure and success to separate view callbacks. The arrived and begin-accept calls install their
 * own toast strategy, while the end-accept call keeps the listener's default.
 */
package com.solrodor.knight.order.presenter

import com.solrodor.dns.RequestManager
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.ArrivedShopTask
import com.solrodor.knight.order.view.OrderContracts
import com.solrodor.knight.rxservices.BeginAcceptOrderTask
import com.solrodor.knight.rxservices.EndAcceptOrderTask

class OrderActionPresenter(val view: OrderContracts.ResultContract) : OrderContracts.MapContract {

  /**
   * Returns the literal text "javaClass", not the class name, so every task here carries that same
   * tag.
   */
  fun getTag(): String = "javaClass"
  override fun onSubmit(params: Map<String, String>) {
    val task = ArrivedShopTask()
    // Caller params become form fields; an empty map adds nothing.
    with(task.formParams) { if (!params.isEmpty()) putAll(params) }
    task.tag = getTag()
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<String>() {
          override fun onfailure(throwable: Throwable) {
            view.onStart()
          }

          override fun onsuccess(model: MotherModel<String>?) {
            view.onSuccess(model)
          }
        }.apply { setToastStrategyListener(ArrivedToastStrategy) })
  }

  override fun onStart() {
    val task = EndAcceptOrderTask()
    task.tag = getTag()
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<String>() {
          override fun onfailure(throwable: Throwable) {
            view.onCancel()
          }

          override fun onsuccess(model: MotherModel<String>) {
            view.onFailure(model)
          }
        })
  }

  override fun onResend(params: Map<String, String>) {
    val task = BeginAcceptOrderTask()
    task.tag = getTag()
    with(task.formParams) { if (!params.isEmpty()) putAll(params) }
    RequestManager.getInstance().execute(task)
        .onResult(object : KnightOnSubscriberListener<String>() {
          override fun onfailure(throwable: Throwable) {
            view.onComplete()
          }

          override fun onsuccess(model: MotherModel<String>) {
            view.onSendCodeResult(model)
          }
        }.apply { setToastStrategyListener(AcceptToastStrategy) })
  }
}
