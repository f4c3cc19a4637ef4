/*
 * Shared Runnable that refreshes the order list only when a login token exists; the application
 * posts it 600 ms after returning to the foreground.
 */
package com.solrodor.knight

import com.solrodor.knight.managers.LoginManager
import com.solrodor.knight.managers.OrderListManager

internal class OrderRefreshTask private constructor() : Runnable {

    override fun run() {
        if (LoginManager.getInstance().tokenExist()) {
            OrderListManager.getInstance().updateOrderList()
        }
    }

    companion object {
        val instance = OrderRefreshTask()
    }
}
