/*
 * Sends a write request like the read task does, but it creates the service against
 * BASE_HTTP_COMMIT_URL. The service type is read from the subclass's direct generic superclass, so
 * the subclass must name S concretely there, or the ParameterizedType cast fails. The first POST-
 * or GET-annotated method found is invoked.
 */
package com.solrodor.knight.net

import com.solrodor.dns.callback.ResponseListener
import retrofit2.http.GET
import retrofit2.http.POST
import rx.Subscription
import java.lang.reflect.ParameterizedType

abstract class WriteKnightRxHttpTask<S, M> : KnightRxHttpTask<S, M>() {

    override fun doRequestData(listener: ResponseListener<*>?): Subscription {
        val parameterizedType = this.javaClass.genericSuperclass as ParameterizedType
        val serviceClass = parameterizedType.actualTypeArguments[0]
        val declaredMethods = (serviceClass as Class<*>).declaredMethods
        val service = createService<S>(NetworkAPIs.BASE_HTTP_COMMIT_URL)
        declaredMethods.forEach {
            when {
                it.isAnnotationPresent(POST::class.java) || it.isAnnotationPresent(GET::class.java) ->
                    return invokeMethod(it, service, listener)
            }
        }
        throw IllegalArgumentException("Service接口定义错误")
    }
}
