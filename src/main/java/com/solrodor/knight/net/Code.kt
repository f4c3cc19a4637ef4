/*
 * Holds integer result codes for server responses, with zero meaning success.
 */
package com.solrodor.knight.net

object Code{
    /**
     * 返回成功码
     */
    const val CODE_OK = 0
    /**
     * 抢单失败
     */
    const val CODE_ORDER_ROBBED = 120018
    const val CODE_OVER_DISTANCE = 302000
}
