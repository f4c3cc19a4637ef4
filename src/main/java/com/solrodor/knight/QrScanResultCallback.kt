package com.solrodor.knight

import com.google.zxing.client.result.ParsedResult
import com.google.zxing.Result
import com.solrodor.knight.code.DialogInfo
import com.solrodor.knight.code.QrScanResultHandler
import com.solrodor.knight.code.ResultCallback

internal object QrScanResultCallback : QrScanResultHandler {
    override fun onScanResult(result: Result?, parsedResult: ParsedResult?, callback: ResultCallback<Any>) {
        var dialogInfo: DialogInfo? = DialogInfo()
        if (result == null || result.text == null) {
            dialogInfo!!.message = "未发现二维码"
            dialogInfo!!.isValid = false
        } else {
            val text = result.text
            if (text.startsWith("sfickn://")) {
                // a recognized link carries no error info
                dialogInfo = null
            } else {
                dialogInfo!!.message = "二维码不正确"
                dialogInfo!!.isValid = false
            }
        }
        // Callers must treat a null result as an accepted code, not as a missing reply.
        callback.onResult(dialogInfo)
    }
}
