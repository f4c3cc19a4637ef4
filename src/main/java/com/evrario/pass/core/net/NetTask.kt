/*
 * Sends one HTTP POST described by a request model and turns the reply into a typed NetResponse.
 * execute builds the URL from QUERY-tagged fields and the body from FORM-tagged fields, then
 * stores the outcome in response. executeRequest reads the body on HTTP 200, saves USS and PTOKEN
 * cookies into PassSessionStore, and turns caught exceptions into failed responses. parseResponse
 * takes the result type from the subclass's generic superclass. request must be set before execute
 * runs.
 */
package com.evrario.pass.core.net

import android.support.annotation.WorkerThread
import android.text.TextUtils
import com.google.gson.Gson
import com.evrario.pass.resource.StringIds
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.task2.Executable
import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.model.request.AbsBaseRequestModel
import com.evrario.pass.core.model.request.toRequestParamString
import com.evrario.pass.core.model.response.NetResponse
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import org.apache.http.conn.ConnectTimeoutException
import java.io.BufferedReader
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PrintWriter
import java.lang.reflect.ParameterizedType
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

abstract class NetTask<RequestParamsType : AbsBaseRequestModel, ResultDataType> :
    Executable {
    /**
     * Must be assigned before execute; TaskRunner sets it right after creating the task, and
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var request: RequestParamsType
    private var netResponse: NetResponse<ResultDataType>? = null
    /**
     * Never null to callers: until execute completes, each read builds a new failed response.
     */
    var response: NetResponse<ResultDataType>
        get() = netResponse ?: failResponse("请求还未成功")
        set(value) {
            netResponse = value
        }

    @WorkerThread
    @Throws(IllegalAccessException::class, InstantiationException::class)
    override fun execute() {
        if (request.requestUrl().isEmpty()) throw IllegalArgumentException("baseUrl 不合法")
        //请求地址
        val requestUrl =
            request.requestUrl() + request.path() + "?" + request.toRequestParamString(
                EnumParamType.QUERY,
                true
            )
        val bodyString: String = request.toRequestParamString(EnumParamType.FORM)
        response = executeRequest("POST", requestUrl, bodyString, request.header())
    }

    /**
     * Returns a response instead of throwing for any Exception, and the finally block releases
     * whatever was opened.
     */
    private fun executeRequest(
        method: String,
        url: String,
        body: String,
        headers: Map<String, String>?
    ): NetResponse<ResultDataType> {
        var writer: PrintWriter? = null
        var reader: BufferedReader? = null
        var connection: HttpURLConnection? = null
        var inputStream: InputStream? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.readTimeout = NetConfig.readTimeout
            connection.connectTimeout = NetConfig.connectTimeout
            connection.useCaches = false
            // Request properties must be set before the connection opens; HttpURLConnection
            // rejects them afterwards with IllegalStateException.
            headers?.forEach { header ->
                connection.setRequestProperty(header.key, header.value)
            }
            connection.requestMethod = method
            if (method.equals("POST", true)) {
                connection.doInput = true
                connection.doOutput = true
                // An empty body is not written; getting outputStream already connects, so the
                // later connect call is then ignored.
                if (body.isNotEmpty()) {
                    writer = PrintWriter(connection.outputStream)
                    writer.write(body)
                    writer.flush()
                }
            } else {
                connection.doInput = true
                connection.doOutput = false
            }
            // 连接
            connection.connect()
            // 得到响应码
            val responseCode = connection.responseCode
            // For codes of 400 and above getInputStream throws, so those end in the generic
            // Exception catch, not the else branch below.
            inputStream = connection.inputStream
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // Decodes with the platform default charset; OnceEndStream keeps returning -1 once
                // the end is reached.
                reader = BufferedReader(InputStreamReader(OnceEndStream(connection.inputStream)))
                val resultBuffer = StringBuilder()
                var tempLine: String?
                val newLine: String = System.getProperty("line.separator")
                // Lines are rejoined with the platform separator, so "{" and "}" on two lines
                // become "{\n}\n" on Android.
                tempLine = reader.readLine()
                while (tempLine != null) {
                    resultBuffer.append(tempLine).append(newLine)
                    tempLine = reader.readLine()
                }
                // Cookies are saved only on HTTP 200 and before parsing, so a body that fails to
                // parse still updates the session.
                storeCookies(connection)
                parseResponse(resultBuffer.toString())
            } else {
                // Codes other than 200 that do not throw, such as 204, get the generic network
                // error; the body is not read.
                failResponse(PassSessionStore.getString(StringIds.network_error))
            }
        } catch (exception: UnknownHostException) {
            exception.printStackTrace()
            failResponse(PassSessionStore.getString(StringIds.network_error))
        } catch (exception: ConnectTimeoutException) {
            exception.printStackTrace()
            failResponse(PassSessionStore.getString(StringIds.network_error))
        } catch (exception: SSLHandshakeException) {
            exception.printStackTrace()
            var errorStr = PassSessionStore.getString(StringIds.network_error)
            val msg = exception.message
            if (msg != null && msg.isNotEmpty() && "null" != msg) {
                // Two known trust-failure messages map to network_trust_error; any other message
                // is appended, so "bad cert" gives the network error text plus "[bad cert]".
                errorStr = when {
                    msg.contains("Trust anchor for certification path not found") -> PassSessionStore.getString(
                        StringIds.network_trust_error
                    )
                    msg.contains("Could not validate certificate") -> PassSessionStore.getString(
                        StringIds.network_trust_error
                    )
                    else -> errorStr + "[" + msg + "]"
                }
            }
            failResponse(errorStr)
        } catch (exception: Exception) {
            exception.printStackTrace()
            var errorStr = PassSessionStore.getString(StringIds.network_error)
            // A message "boom" gives the network error text plus "[boom]"; a null, empty or "null"
            // message leaves it plain.
            if (!TextUtils.isEmpty(exception.message) && "null" != exception.message) {
                errorStr = errorStr + "[" + exception.message + "]"
                failResponse(errorStr)
            } else {
                failResponse(errorStr)
            }
        } finally {
            // Each close is guarded separately, so a failing reader close still lets the stream
            // close and the connection disconnect.
            try {
                reader?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                inputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            writer?.close()
            connection?.disconnect()
        }
    }

    /**
     * For each Set-Cookie header containing "USS=" or "PTOKEN=", splits at the first '=' and first
     * ';' and URL-decodes both halves as key and value. Matching is by substring, and a later
     * matching header overwrites an earlier one.
     */
    private fun storeCookies(connection: HttpURLConnection) {
        connection.headerFields?.let {
            val cookies = it["Set-Cookie"]
            if (cookies != null && cookies.size > 0) {
                cookies.forEach { cookie ->
                    if (!TextUtils.isEmpty(cookie) && cookie.contains("USS=")) {
                        // For "USS=a%3Db; Path=/" the value is "a=b" and the key is "USS"; with no
                        // ';' the value runs to the end.
                        val value: String = URLDecoder.decode(
                            cookie.substring(
                                cookie.indexOf("=") + 1,
                                if (cookie.contains(";")) cookie.indexOf(";") else cookie.length
                            )
                        )
                        val key: String = URLDecoder.decode(
                            cookie.substring(
                                0,
                                cookie.indexOf("=")
                            )
                        )
                        PassSessionStore.setUssValue(value)
                        PassSessionStore.setUssKey(key)
                    }
                    // Checked independently of the USS test, so one header containing both
                    // substrings updates both stored pairs.
                    if (!TextUtils.isEmpty(cookie) && cookie.contains("PTOKEN=")) {
                        val value: String = URLDecoder.decode(
                            cookie.substring(
                                cookie.indexOf("=") + 1,
                                if (cookie.contains(";")) cookie.indexOf(";") else cookie.length
                            )
                        )
                        val key: String = URLDecoder.decode(
                            cookie.substring(
                                0,
                                cookie.indexOf("=")
                            )
                        )
                        PassSessionStore.setPtokenValue(value)
                        PassSessionStore.setPtokenKey(key)
                    }
                }
            }
        }
    }

    private fun failResponse(failMsg: String): NetResponse<ResultDataType> {
        return NetResponse<ResultDataType>(
            null,
            NetStatusFailed(failMsg)
        )
    }

    private fun parseResponse(response: String): NetResponse<ResultDataType> {
        // Index 1 is ResultDataType of the runtime class's direct superclass; if that is not a
        // parameterized NetTask, the cast throws ClassCastException outside this try, and
        // executeRequest catches it.
        val type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1]
        // Gson failures become a json_error failure; an empty body makes Gson return null, giving
        // a success with null data.
        return try {
            NetResponse<ResultDataType>(
                Gson().fromJson<ResultDataType>(response, type),
                NetStatusSuccess
            )
        } catch (e: Exception) {
            NetResponse<ResultDataType>(
                null,
                NetStatusFailed(PassSessionStore.getString(StringIds.json_error))
            )
        }
    }

    /**
     * Latches end of stream for the array read only; the single-byte read is not overridden and
     * passes straight through.
     */
    private class OnceEndStream(stream: InputStream) : FilterInputStream(stream) {

        private var eof = false

        override fun read(data: ByteArray, offset: Int, length: Int): Int {
            if (eof) {
                return -1
            }

            val result = super.read(data, offset, length)
            if (result != -1) {
                return result
            }

            eof = true
            return -1
        }
    }

    companion object
}
