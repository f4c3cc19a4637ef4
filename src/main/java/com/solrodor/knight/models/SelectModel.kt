/*
 * Base class for list items, adding a mutable selected flag that starts as false.
 */
package com.solrodor.knight.models

open class SelectModel {
    var isSelected: Boolean = false
}
