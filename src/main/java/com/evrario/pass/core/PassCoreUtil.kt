package com.evrario.pass.core

import android.util.Base64

object PassCoreUtil {
    /**
     * Encodes a password for the pass server, which decodes it back: URL-safe Base64 of the UTF-8
     * bytes, on one line, since form bodies are sent without URL-encoding.
     */
    fun getEncrypt(password: String): String =
        Base64.encodeToString(password.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
}
