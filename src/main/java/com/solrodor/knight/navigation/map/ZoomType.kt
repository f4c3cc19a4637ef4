/*
 * Selects which routes the camera fits: All includes every route, while Fetch and Send include
 * only matching routes.
 */
package com.solrodor.knight.navigation.map

enum class ZoomType {
    All,
    Fetch,
    Send
}
