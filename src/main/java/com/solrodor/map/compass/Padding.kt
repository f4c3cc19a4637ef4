/*
 * Immutable grouping of left, top, right and bottom padding values.
 */
package com.solrodor.map.compass

data class Padding(val paddingLeft: Int, val paddingTop: Int, val paddingRight: Int, val paddingBottom: Int)
