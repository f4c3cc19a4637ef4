/*
 * A transfer listener: load failure, a transfer result or error carrying OrderTransferRiderModel,
 * a cancel event and its result, and finish.
 */
package com.solrodor.knight.order.view

import com.solrodor.knight.models.OrderTransferRiderModel
import com.solrodor.knight.net.MotherModel

interface TransferContract {

    fun onLoadError()

    fun onTransferResult(model: MotherModel<OrderTransferRiderModel>)

    fun onFinish()

    fun onTransferError(model: MotherModel<OrderTransferRiderModel>)

    fun onCancel()

    fun onCancelResult(model: MotherModel<String>)

}
