package com.evrario.pass.core.model.response

import android.graphics.Bitmap

/**
 * 远程图片的数据封装
 */
data class RemoteBitmapModel(
    /**
     * 请求到的图片bitmap数据
     */
    var bitmap: Bitmap?,

    /**
     * 接口请求失败的原因
     */
    var errorMessage: String
)
