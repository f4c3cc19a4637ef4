/*
 * Extends LatLngPoint with a mutable double weight that starts at zero.
 */
package com.solrodor.knight.models

import com.solrodor.knight.navigation.LatLngPoint

class LatLngPointModel : LatLngPoint() {

    var weight: Double = 0.0
}
