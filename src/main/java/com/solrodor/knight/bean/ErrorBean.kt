/*
 * Page error holder: message and image resource id, privately settable, initially null.
 */
package com.solrodor.knight.bean

/**
 * 页面错误信息
 */
class ErrorBean {
    var msg: String ?= null
        private  set
    var resImgId: Int ?= null
        private  set
}
