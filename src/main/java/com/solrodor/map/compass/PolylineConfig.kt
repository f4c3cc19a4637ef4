/*
 * Immutable pairing of a color resource id with a polyline line width.
 */
package com.solrodor.map.compass

data class PolylineConfig(val colorResId: Int, val lineWidth: Float)
