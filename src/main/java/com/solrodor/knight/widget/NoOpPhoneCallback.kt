/*
 * Default phone callback for InputCodeDialog.Builder; tapping the hotline does nothing until one
 * is set.
 */
package com.solrodor.knight.widget

val NoOpPhoneCallback = object : (String) -> Unit {
    override fun invoke(p1: String) {
        //do nothing
    }
}
