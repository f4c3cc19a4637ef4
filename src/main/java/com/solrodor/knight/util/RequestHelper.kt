/*
 * Runs a Request2 task through the RequestManager singleton and hands the result to an optional
 * callback. Each call copies the parameters into the task's formParams, attaches any toast
 * strategy to a KnightOnSubscriberListener, then executes the task and subscribes. Success passes
 * the MotherModel through and failure passes null; either way the task is removed from the manager
 * afterwards. The named variants only forward to the two core overloads, which differ in whether
 * the callback also receives the task.
 */
package com.solrodor.knight.util

import com.solrodor.dns.Request2
import com.solrodor.dns.RequestManager
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel

object RequestHelper {
    fun <T : Request2<*>, M> request(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>?=null,
        callback: ((MotherModel<M>?) -> Unit)? = null
    ) {
        // putAll overwrites any form parameter already on the task under the same key.
        task.formParams.putAll(param)
        val onResponse = object : KnightOnSubscriberListener<M>() {
            override fun onfailure(e: Throwable?) {
                callback?.invoke(null)
                // In both outcomes the callback runs before the task is removed from the manager.
                RequestManager.getInstance().removeTask(task)
            }

            override fun onsuccess(data: MotherModel<M>?) {
                callback?.invoke(data)
                RequestManager.getInstance().removeTask(task)
            }
        }
        // Attached before execute and subscribe, so the strategy is in place before any response
        // is handled.
        toastStrategyListener?.let {
            onResponse.setToastStrategyListener(it)
        }
        RequestManager.getInstance().execute(task).subscribe(onResponse)
    }

    fun <T : Request2<*>, M> request(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>?=null,
        callback: ((MotherModel<M>?, T) -> Unit)? = null
    ) {
        task.formParams.putAll(param)
        val onResponse = object : KnightOnSubscriberListener<M>() {
            override fun onfailure(e: Throwable?) {
                callback?.invoke(null, task)
                RequestManager.getInstance().removeTask(task)
            }

            override fun onsuccess(data: MotherModel<M>?) {
                callback?.invoke(data, task)
                RequestManager.getInstance().removeTask(task)
            }
        }
        toastStrategyListener?.let {
            onResponse.setToastStrategyListener(it)
        }
        RequestManager.getInstance().execute(task).subscribe(onResponse)
    }

    fun <T : Request2<*>, M> request(
        param: Map<String, String>,
        task: T,
        callback: ((MotherModel<M>?) -> Unit)?
    ) {
        // Passing a null strategy with a one-argument callback resolves to the first overload.
        request(param, task, null, callback)
    }

    /**
     * This method, requestWithToast and submitData differ from request only in requiring a
     * non-null callback.
     */
    fun <T : Request2<*>, M> requestWithToastStrategy(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>? = null,
        callback: (MotherModel<M>?) -> Unit
    ) = request(param, task, toastStrategyListener, callback)

    fun <T : Request2<*>, M> requestWithToast(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>? = null,
        callback: (MotherModel<M>?) -> Unit
    ) = request(param, task, toastStrategyListener, callback)

    fun <T : Request2<*>, M> submitData(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>? = null,
        callback: (MotherModel<M>?) -> Unit
    ) = request(param, task, toastStrategyListener, callback)

    /**
     * The variant whose callback also gets the task; like the others it gets null on failure.
     */
    fun <T : Request2<*>, M> requestWithTask(
        param: Map<String, String>,
        task: T,
        toastStrategyListener: KnightOnSubscriberListener.ToastStrategyListener<M>? = null,
        callback: (MotherModel<M>?, T?) -> Unit
    ) = request(param, task, toastStrategyListener, callback)
}
