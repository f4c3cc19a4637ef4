package com.solrodor.knight.net

import com.solrodor.dns.callback.ResponseListener
import rx.Subscriber

/**
 * Hands the events of a task's MotherModel stream to its ResponseListener: onStart, onNext as
 * onSuccess, onError as onFailure, and onFinish at the end either way.
 */
@Suppress("UNCHECKED_CAST")
class KnightCommonSubscriber<M>(listener: ResponseListener<*>?) : Subscriber<MotherModel<M>>() {

    private val listener = listener as ResponseListener<MotherModel<M>>?

    override fun onStart() {
        listener?.onStart()
    }

    override fun onNext(model: MotherModel<M>) {
        listener?.onSuccess(model)
    }

    override fun onError(e: Throwable) {
        listener?.onFailure(e)
        listener?.onFinish()
    }

    override fun onCompleted() {
        listener?.onFinish()
    }
}
