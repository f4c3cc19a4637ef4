/*
 * Builds the shared parts of a pass API request: each subclass gives a path, and requestUrl and
 * header supply the base URL and a COOKIE header made from the session tokens.
 * toRequestParamString reads the subclass's PassParam fields by reflection and joins those of the
 * requested type into a key=value& string. For FORM, the session's common form params come first.
 */
package com.evrario.pass.core.model.request

import android.text.TextUtils
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam
import com.evrario.pass.core.net.NetConfig
import java.net.URLEncoder
import java.util.Locale

abstract class AbsBaseRequestModel {

    abstract fun path(): String

    open fun requestUrl(): String {
        return NetConfig.baseUrl
    }

    /**
     * Always holds a COOKIE entry, even an empty one when no token has a value.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    open fun header(): Map<String, String> {
        val map = HashMap<String, String>()
        val cookie = createCookie()

        cookie?.let {
            map.putAll(it)
        }

        return map
    }
}

fun AbsBaseRequestModel.addFormCommonParams(): StringBuilder {
    // Only a Chinese language code gives "zh"; every other value falls back to "en".
    val langStr = PassSessionStore.run {
        when (getLanguage()) {
            Locale.CHINESE.language -> "zh"
            Locale.ENGLISH.language -> "en"
            else -> "en"
        }
    }

    // Each pair ends with "&" so field params can follow directly; these values are appended
    // without URL encoding.
    return StringBuilder().apply {
        append("platform=${PassSessionStore.getPlatform()}&")
        append("cuid=${PassSessionStore.getCuid()}&")
        append("appid=${PassSessionStore.getAppId()}&")
        append("channel=${PassSessionStore.getChannel()}&")
        append("ENV_LANG=$langStr&")
    }
}

// Joins the non-empty session tokens into a single COOKIE header value.
private fun createCookie(): HashMap<String, String> {
    val tokenMap = PassSessionStore.getTokenMap()

    val result = StringBuilder()
    var validCount = 0
    tokenMap.forEach {
        val key = it.key
        val value = it.value

        if (!TextUtils.isEmpty(value)) {
            result.append(key)
            result.append("=")
            result.append(value)
            result.append(";")
            validCount++
        }
    }
    // Drops the trailing ";" only when a pair was written, so tokens {a:"1", b:""} give "a=1" and
    // an empty map gives "".
    if (validCount > 0) {
        result.deleteCharAt(result.length - 1)
    }

    val cookieValue = result.toString()
    return hashMapOf(
        "COOKIE" to cookieValue
    )
}

fun AbsBaseRequestModel.toRequestParamString(
    paramType: EnumParamType,
    needEncode: Boolean = false
): String {
    val sb = if (paramType == EnumParamType.FORM)
        this.addFormCommonParams()
    else StringBuilder()

    // declaredFields lists only the concrete class's own fields, in no guaranteed order; fields
    // whose value is null are skipped.
    javaClass.declaredFields.forEach { field ->
        field.isAccessible = true
        val paramAnnotation = field.getAnnotation(PassParam::class.java)
        if (paramAnnotation == null || paramAnnotation.paramType != paramType) return@forEach
        val value = field.get(this)
        value?.let {
            sb.append(if (needEncode) URLEncoder.encode(field.name) else field.name)
                .append("=")
                .append(if (needEncode) URLEncoder.encode(value.toString()) else value.toString())
                .append("&")
        }
    }
    // Removes the final "&", so FORM with uname "a" ends in "ENV_LANG=en&uname=a"; an empty
    // builder stays empty.
    if (sb.isNotEmpty()) sb.deleteCharAt(sb.length - 1)
    return sb.toString()
}
