/*
 * One start-to-end ride query; zIndex orders drawing, isSend picks the marker layout and zIndex,
 * and isLoadFinish is set when the search answers.
 */
package com.solrodor.knight.navigation.map

import com.solrodor.map.compass.MapNodeBean

data class RouteQueryModel(
        val startNode: MapNodeBean,
        val endNode: MapNodeBean,
        val lineColor : Int,
        val lineWidth : Int,
        val zIndex: Float,
        val isSend : Boolean,
        val zoomType: ZoomType = ZoomType.All,
        var isLoadFinish : Boolean = false
) {
}
