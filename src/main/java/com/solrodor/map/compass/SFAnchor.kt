package com.solrodor.map.compass

/**
 * 地图上标记的锚点
 */
data class SFAnchor(val horizontal: Float, val vertical: Float)
