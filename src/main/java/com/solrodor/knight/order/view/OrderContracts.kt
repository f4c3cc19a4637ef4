/*
 * Groups two listeners. MapContract hands out request maps for submitting and resending.
 * ResultContract receives start, success, completion, resend result, cancel and failure events,
 * whose models may be null.
 */
package com.solrodor.knight.order.view

import com.solrodor.knight.net.MotherModel

interface OrderContracts {

    interface MapContract {
        fun onStart()

        fun onSubmit(map: Map<String, String>)

        fun onResend(map: Map<String, String>)
    }

    interface ResultContract {
        fun onStart()

        fun onSuccess(model: MotherModel<String>?)

        fun onComplete()

        fun onSendCodeResult(model: MotherModel<String>?)

        fun onCancel()

        fun onFailure(model: MotherModel<String>?)

    }

}
