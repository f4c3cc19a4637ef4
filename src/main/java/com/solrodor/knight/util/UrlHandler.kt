/*
 * Routes a url by whether it starts with "http". http links open in WebActivity or are declined.
 * Any other url is parsed and launched with ACTION_VIEW, and launch exceptions are printed and
 * swallowed.
 */
package com.solrodor.knight.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.solrodor.knight.global.WebActivity

object UrlHandler {

    /**
     * Returns false only for http links. Any other url counts as handled even if no activity
     * started.
     */
    fun openUrl(context: Context, url: String): Boolean {
        when {
            url.startsWith("http") -> return false;
            else -> try {
                val uri = Uri.parse(url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }

    fun isWebSdkUrl(url: String): Boolean {
        return when {
            !url.startsWith("http") -> {
                val uri = Uri.parse(url)
                uri.host == "websdk"
            }
            else -> false
        }
    }

    fun handleUrl(context: Context, url: String) {
        when {
            url.startsWith("http") -> WebActivity.start(context, url)
            else -> try {
                val uri = Uri.parse(url)
                context.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
