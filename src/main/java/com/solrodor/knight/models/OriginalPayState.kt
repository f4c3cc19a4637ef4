/*
 * Maps payment states to integer codes, with -1 marking Default.
 */
package com.solrodor.knight.models

enum class OriginalPayState(val value: Int) {
    Default(-1),
    UnPaid(1),
    Paid(2);
}
