/*
 * A listener for exception requests: start, a result carrying OrderExceptionModel, finish, and an
 * error carrying a string model.
 */
package com.solrodor.knight.order.view

import com.solrodor.knight.models.OrderExceptionModel
import com.solrodor.knight.net.MotherModel

interface ExceptionContract {

    fun onStart()

    fun onExceptionResult(model: MotherModel<OrderExceptionModel>)

    fun onFinish()

    fun onError(model: MotherModel<String>)

}
