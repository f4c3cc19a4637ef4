package com.solrodor.map.compass

/**
 * 地图数据结构
 */
data class MapBean(val list: List<MapNodeBean>)
