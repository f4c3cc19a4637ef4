/*
 * Mutable map point with latitude, longitude and zIndex, all defaulting to zero.
 */
package com.solrodor.knight.navigation

open class LatLngPoint {

    var lat = 0.0

    var lng = 0.0

    var zIndex: Float = 0f
}
