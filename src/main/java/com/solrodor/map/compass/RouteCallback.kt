/*
 * Receives the progress of a route search: start, end, and error messages.
 */
package com.solrodor.map.compass

interface RouteCallback {

    fun onRouteSearchStart()

    fun onRouteSearchError(message: String)

    fun onRouteSearchEnd()
}
