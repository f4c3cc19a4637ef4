/*
 * Downloads an image with HttpURLConnection and wraps it in a BaseResponseModel, replacing
 * NetTask's execute without calling super. execute builds a GET URL from the request's base URL,
 * path and query parameters. executeRequest then fetches the body and decodes it into a Bitmap.
 * execute always marks the response NetStatusSuccess and signals failure only through errno -1 and
 * a message. networkErrorMessage carries exception text from executeRequest back to execute.
 */
package com.evrario.pass.core.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.evrario.pass.core.BitmapUtils
import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.net.NetConfig
import com.evrario.pass.core.net.NetTask
import com.evrario.pass.core.model.request.RemotePicBitmapRequestModel
import com.evrario.pass.core.model.request.toRequestParamString
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.NetResponse
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.model.response.RemoteBitmapModel
import org.apache.http.conn.ConnectTimeoutException
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException

class RemotePicBitmapTask : NetTask<RemotePicBitmapRequestModel, BaseResponseModel<RemoteBitmapModel>>() {
    private var networkErrorMessage: String? = null
    private fun executeRequest(method: String, url: String?, body: String?, headers: Map<String, String>?): Bitmap? {
        // Cleared first so that a message left by an earlier call is not reported for this one.
        networkErrorMessage = null
        if (url == null) return null
        var connection: HttpURLConnection? = null
        var requestStream: PrintWriter? = null
        var responseStream: InputStream? = null
        try {
            connection = (URL(url).openConnection() as HttpURLConnection).also {
                it.readTimeout = NetConfig.readTimeout
                it.connectTimeout = NetConfig.connectTimeout
                headers?.forEach { (key, value) ->
                    it.setRequestProperty(key, value)
                }
                it.requestMethod = method
                if ("POST".equals(method, true)) {
                    it.doInput = true
                    it.doOutput = true
                    if (!body.isNullOrEmpty()) {
                        it.useCaches = false
                        requestStream = PrintWriter(it.outputStream)
                        requestStream!!.write(body)
                        requestStream!!.flush()
                    }
                } else {
                    it.doInput = true
                    it.doOutput = false
                }
            }
            connection.connect()
            // A status other than 200, or a body BitmapFactory cannot decode, returns null without
            // setting networkErrorMessage, so execute falls back to its fixed parse-error text.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                responseStream = connection.inputStream
                val bitmap = BitmapFactory.decodeStream(responseStream)
                if (bitmap != null) {
                    // The original is recycled right after convert returns, so convert must hand
                    // back a separate Bitmap, not the same instance.
                    val unifyBitmap = BitmapUtils.convert(bitmap)
                    bitmap.recycle()
                    return unifyBitmap
                }
            }
        } catch (e: UnknownHostException) {
            e.printStackTrace()
        } catch (e: ConnectTimeoutException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
            e.message?.let {
                // Only exceptions other than the two above record a message, and an empty message
                // or the literal text null is skipped.
                if (it.isNotEmpty() && "null" != it) {
                    networkErrorMessage = "网络请求异常，请稍后再试[$it]"
                }
            }
        } finally {
            try {
                responseStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            requestStream?.close()
            connection?.disconnect()
        }
        return null
    }

    override fun execute() {
        val fullUrl = request.requestUrl() + request.path() + "?" + request.toRequestParamString(
            EnumParamType.QUERY, true
        )
        val bitmap = executeRequest("GET", fullUrl, "", request.header())
        // The status is always NetStatusSuccess, so callers such as CaptchaPicUrlTask must also
        // check the body to detect a failed download.
        response = NetResponse(BaseResponseModel<RemoteBitmapModel>().apply {
            data = RemoteBitmapModel(bitmap, "")
            errno = 0
            errmsg = ""
        }, NetStatusSuccess)
        response.jsonData!!.apply {
            // A null bitmap sets errno to -1 and fills both errmsg and the data's errorMessage,
            // preferring the exception text over the fixed message.
            if (this.data?.bitmap == null) {
                errno = -1
                errmsg = networkErrorMessage ?: "图片解析错误"
                this.data?.errorMessage = networkErrorMessage ?: "图片解析错误"
            }
        }
    }
}
