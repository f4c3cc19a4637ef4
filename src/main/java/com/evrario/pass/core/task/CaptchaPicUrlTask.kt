/*
 * Runs the captcha request through NetTask, then, if the network call succeeded, checks the
 * returned token and url and fetches the picture with RemotePicBitmapTask through
 * TaskRunner.create. The decoded bitmap is copied into this task's own response data. A missing
 * field or a failed fetch instead leaves an error code and message on that same response object,
 * so callers read one result.
 */
package com.evrario.pass.core.task

import com.evrario.pass.R
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.model.request.GetCaptchaPicUrlRequestModel
import com.evrario.pass.core.model.request.RemotePicBitmapRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.CaptchaPicTaskModel

class CaptchaPicUrlTask : NetTask<GetCaptchaPicUrlRequestModel, BaseResponseModel<CaptchaPicTaskModel>>() {
    override fun execute() {
        super.execute()
        if (response.isNetSuccess) {
            // Replaces the whole server body with an errno -1 result and drops its data, so the !!
            // reads below only run once both token and url are non-empty.
            if (response.jsonData?.data?.token.isNullOrEmpty()) {
                response.jsonData = BaseResponseModel<CaptchaPicTaskModel>().also {
                    it.errno = -1
                    it.errmsg = "token is empty"
                }
                return
            }
            if (response.jsonData?.data?.url.isNullOrEmpty()) {
                response.jsonData = BaseResponseModel<CaptchaPicTaskModel>().also {
                    it.errno = -1
                    it.errmsg = "url is empty"
                }
                return
            }
            val bitmapTask = TaskRunner.create(
                RemotePicBitmapTask::class.java,
                RemotePicBitmapRequestModel(
                    response.jsonData!!.data!!.url!!,
                    response.jsonData!!.data!!.token!!
                )
            )
            // Both the transport and the body's success flag must hold. Otherwise the picture
            // task's errno and errmsg are copied over, falling back to -1 and the load_failed
            // string.
            if (bitmapTask.response.isNetSuccess && bitmapTask.response.jsonData?.isResultSuccessful == true) {
                response.jsonData!!.data!!.bitmap = bitmapTask.response.jsonData!!.data!!.bitmap
            } else {
                response.jsonData!!.errno = bitmapTask.response.jsonData?.errno ?: -1
                response.jsonData!!.errmsg = bitmapTask.response.jsonData?.errmsg
                    ?: PassSessionStore.getString(R.string.load_failed)
            }
        }
    }
}
