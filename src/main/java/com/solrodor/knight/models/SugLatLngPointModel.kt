/*
 * Location suggestion extending LatLngPoint. Address and reason can be read outside but set only
 * inside the class; it also holds a score and a distance string that defaults to "0".
 */
package com.solrodor.knight.models

import com.solrodor.knight.navigation.LatLngPoint

class SugLatLngPointModel : LatLngPoint() {
    var address: String? = null
        private set
    var reason: String? = null
        private set
    var score: Int = 0
    var distance: String? = "0"
}
