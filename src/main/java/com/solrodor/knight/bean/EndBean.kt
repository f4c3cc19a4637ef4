package com.solrodor.knight.bean

/**
 * The last row of a list, showing content (e.g. "已经到底了").
 */
class EndBean {
    var content: String? = null
}
