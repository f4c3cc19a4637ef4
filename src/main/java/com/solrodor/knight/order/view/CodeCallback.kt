/*
 * A single callback that receives a non-null server result carrying a String payload.
 */
package com.solrodor.knight.order.view

import com.solrodor.knight.net.MotherModel

interface CodeCallback {

    fun onResult(model: MotherModel<String>)
}
