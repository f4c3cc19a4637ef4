package com.solrodor.knight.bean

import java.io.Serializable

/**
 * One menu entry or tab (title, action key, count tip); also the empty-state row, drawn with
 * title and resImgId. Serializable because OrderHistoryFragment receives it in its arguments.
 */
class MenuBean : Serializable {
    var title: String? = null
    var action: String? = null
    var tip: String? = null
    var resImgId: Int = 0
}
