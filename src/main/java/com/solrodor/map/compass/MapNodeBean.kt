package com.solrodor.map.compass

import android.graphics.Bitmap

/**
 * 地图节点数据结构
 *
 * @param lat 纬度
 * @param lng 经度
 */
data class MapNodeBean(
        var lat: Double,
        var lng: Double,
        var nodeIcon: Bitmap,
        var SFAnchor: SFAnchor,
        var isSpecialVisible: Boolean = false,
        var zIndex: Float = 0f
)
