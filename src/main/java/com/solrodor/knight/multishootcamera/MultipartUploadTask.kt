/*
 * Uploads one file to a server URL as a multipart/form-data POST on an AsyncTask background thread
 * and reports progress and the outcome through an UploadCallback. doInBackground takes the file
 * path and the URL, sets a cookie built from the PassUIManager token and user id, and writes the
 * common text fields plus any added through addParams. It then streams the file as a "file" part
 * and returns the first line of the response. onPostExecute calls onFinish, then onSuccess with
 * that line or onError when it is null. Call addParams before execute, because writeParams reads
 * extraParams on the background thread.
 */
package com.solrodor.knight.multishootcamera

import android.os.AsyncTask
import android.os.Build
import com.baidu.android.common.util.CommonParam
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.SFKnightApplication
import com.evrario.pass.ui.PassUIManager
import com.solrodor.mapsdk.location.DistanceUtil
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * 上传文件
 */
class MultipartUploadTask(private val callback: UploadCallback) : AsyncTask<String, Int, String>() {
    private val lineEnd = "\r\n"
    /**
     * Fixed once per task instance from the creation time, so the Content-Type header and every
     * part delimiter share the same value.
     */
    private val boundary = "===" + System.currentTimeMillis() + "==="
    private val twoHyphens = "--"
    /**
     * Keeps insertion order, so the extra fields are written in the order they were added.
     */
    private val extraParams = LinkedHashMap<String, String>()

    private fun buildCookie(): String {
        val token = PassUIManager.getToken()
        val userId = PassUIManager.getUserId()
        return "STOKEN=" + token +
                ";stoken=" + token +
                ";USS=" + userId
    }

    private fun buildCommonParams(): Map<String, String> {
        val map = HashMap<String, String>()
        map["stoken"] = PassUIManager.getToken()
        map["os"] = "android"
        map["osv"] = DeviceInfo.getSysVersion()
        map["version"] = DeviceInfo.getAppVersionName()
        map["model"] = Build.BRAND + "," + DeviceInfo.getModel()
        map["cuid"] = CommonParam.getCUID(SFKnightApplication.sContext)
        map["lat"] = "0"
        map["lng"] = "0"
        map["horaccuracy"] = "0"
        map["speed"] = "0"
        map["lt"] = "0"
        map["USS"] = PassUIManager.getUserId()
        map["STOKEN"] = PassUIManager.getToken()
        return map
    }

    /**
     * 写公共请求参数
     */
    @Throws(IOException::class)
    private fun writeParams(dos: DataOutputStream) {
        val sb = StringBuilder()
        // The extra fields go in after the common ones, so an extra key equal to a common key
        // replaces its value but keeps the common key's place in the order.
        val params = LinkedHashMap<String, String>(buildCommonParams())
        params.putAll(extraParams)
        // Each field becomes its own text/plain part, opened by "--" plus the boundary and ended
        // by a CRLF after the value.
        for ((key, value) in params) {
            sb.append(twoHyphens + boundary + lineEnd)
            sb.append("Content-Disposition: form-data;name=\"$key\";$lineEnd")
            sb.append("Content-Type: text/plain; charset=utf-8$lineEnd")
            sb.append("Content-Transfer-Encoding:8bit$lineEnd")
            sb.append(lineEnd)
            sb.append(value)
            sb.append(lineEnd)
        }
        // All text parts are built first and then written in a single call.
        dos.writeBytes(sb.toString())
    }

    /**
     * 上传文件
     */
    override fun doInBackground(vararg params: String): String? {
        // params[0] is the local file path and params[1] is the upload URL; fewer than two
        // arguments throws, and the outer catch turns that into a null result.
        val pathToOurFile = params[0]
        val urlServer = params[1]
        try {
            val connection = URL(urlServer).openConnection() as HttpURLConnection
            connection.doInput = true
            connection.doOutput = true
            connection.useCaches = false
            connection.requestMethod = "POST"
            // Only the connect timeout is set, at 6000 ms.
            connection.connectTimeout = 6000
            connection.setRequestProperty("Cookie", buildCookie())
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")


            val outputStream = DataOutputStream(connection.outputStream)
            try {
            // 写公共请求参数
            writeParams(outputStream)

            //写文件请求参数
            outputStream.writeBytes(twoHyphens + boundary + lineEnd)
            // The filename is a fixed string and does not depend on the file path.
            outputStream.writeBytes("Content-Disposition: form-data;name=\"file\";filename=\"image/jpeg\"" + lineEnd)
            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd)
            outputStream.writeBytes(lineEnd)

            val fileInputStream = FileInputStream(pathToOurFile)
            try {
            // The total comes from available() as a Float, so the progress division is not integer
            // division; for an empty file 0/0 gives NaN, which toInt turns into 0.
            val size = fileInputStream.available().toFloat()
            val bufferSize = 8192
            val buffer = ByteArray(bufferSize)
            var bytesRead = 0
            var totalRead = 0
            // bytesRead starts at 0, so the first pass writes nothing and posts 0 percent. Each
            // later pass writes the chunk read on the pass before, and the loop ends once read
            // returns -1.
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalRead += bytesRead
                // The Runnable captures the totalRead variable itself and reads it when it runs.
                // Example: for a 16384-byte file, the pass after the first 8192-byte chunk posts
                // 8192/16384*100 = 50.
                DistanceUtil.post(Runnable {
                    callback.onProgress((totalRead / size * 100).toInt())
                })
                // Adds 30 ms per chunk; an interruption throws here and ends in the outer catch
                // with a null result.
                Thread.sleep(30)
                bytesRead = fileInputStream.read(buffer)
            }
            } finally {
                fileInputStream.close()
            }

            //写文件请求参数结束
            outputStream.writeBytes(lineEnd)
            // A trailing "--" after the boundary marks the end of the multipart body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)
            outputStream.flush()

            // Reading the response sends the request and waits for it; an IOException here falls
            // to the outer catch and yields null.
            val inputStream = connection.inputStream
            val isr = InputStreamReader(inputStream, "utf-8")
            val reader = BufferedReader(isr)
            // Only the first line of the response body is returned.
            val result = reader.readLine()

            outputStream.close()
            inputStream.close()
            return result
            } finally {
                // Runs on both success and failure, so the stream is closed and the connection
                // released even when an exception is thrown.
                outputStream.close()
                connection.disconnect()
            }
        } catch (e: Exception) {
            // Any failure is only printed, and doInBackground returns null, which onPostExecute
            // reports as an error.
            e.printStackTrace()
        }

        return null
    }

    /**
     * 上传结果回调
     */
    override fun onPostExecute(model: String?) {
        callback.onFinish()
        // onFinish always comes first. A non-null result goes to onSuccess; a null one goes to
        // onError.
        model?.let { callback.onSuccess(it) } ?: callback.onError(Exception("model is null"))
    }

    override fun onProgressUpdate(vararg values: Int?) {
        // A null progress value is passed on as 0.
        callback.onProgress(values[0] ?: 0)
    }

    fun addParams(params: Map<String, String>) {
        // A later call overrides earlier values that use the same key.
        extraParams.putAll(params)
    }
}
