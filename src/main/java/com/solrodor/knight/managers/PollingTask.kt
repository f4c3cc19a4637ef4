/*
 * Pairs a changeable interval in milliseconds with the callback each poll runs.
 */
package com.solrodor.knight.managers

class PollingTask(
        var intervalMillis: Long,
        val onPolling: () -> Unit) {

    var align: Int = 1
}
