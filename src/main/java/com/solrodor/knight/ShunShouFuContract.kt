package com.solrodor.knight

import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.models.ShunShouFunModel
import com.solrodor.knight.net.MotherModel

/**
 * Home screen and its presenter: ShunShouFu (pay account) binding and the work status switch.
 */
interface ShunShouFuContract {

    interface Callback {

        /** Bind-url reply; the view offers binding when bind_url is present. */
        fun onShunShouBindResult(data: MotherModel<ShunShouFunModel>)

        /** Reply of a work status change, for the view's toast or dialog. */
        fun onErrorResponse(model: MotherModel<String>?)

        /** The work status was changed on the server. */
        fun onRiderWorkStateChanged(state: Int)
    }

    interface ShunShouFuPresenter : LifecycleCallback
}
