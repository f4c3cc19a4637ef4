package com.solrodor.knight.my.ui

/**
 * Where the health-certificate picture comes from: the camera or the album.
 */
enum class PicSourceItem {
    Camera, Album
}
