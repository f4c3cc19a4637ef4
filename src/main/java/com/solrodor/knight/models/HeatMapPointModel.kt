/*
 * Holds two nullable point lists that outside code can read but only this class can set.
 */
package com.solrodor.knight.models

import java.util.ArrayList

class HeatMapPointModel {
    var hot_point_list: ArrayList<LatLngPointModel>? = null
        private set
    var sug_point_list: ArrayList<SugLatLngPointModel>? = null
        private set
}
