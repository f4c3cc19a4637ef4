package com.solrodor.knight.wxapi

/**
 * The WeChat open-platform app id. A placeholder: the real id is given by the WeChat platform.
 */
object Constants {
    const val WX_APP_ID = "YOUR_WECHAT_APP_ID"
}
