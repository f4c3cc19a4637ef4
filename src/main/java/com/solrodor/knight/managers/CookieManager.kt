/*
 * Writes the id and token from PassUIManager as the USS and STOKEN cookies for the host of a URL
 * into the WebView cookie store, so pages loaded there send them.
 */
package com.solrodor.knight.managers

import android.content.Context
import android.webkit.CookieSyncManager
import com.evrario.pass.ui.PassUIManager
import okhttp3.HttpUrl

/**
 * 用途：Cookie 管理
 * H5页面注入Cookie
 */
object CookieManager {

    // 向cookie中添加tokenId和userId
    fun initPassCookies(context: Context, url: String) {
        var cookie: String
        var builder: okhttp3.Cookie.Builder

        builder = okhttp3.Cookie.Builder()
        // Each cookie is scoped to the URL's host and to the path "/". If the URL cannot be
        // parsed, !! throws.
        cookie = builder.domain(HttpUrl.parse(url)!!.host())
                .path("/")
                .name("USS")
                .value(PassUIManager.getUserId())
                .build()
                .toString()

        synCookies(context, url, cookie)

        builder = okhttp3.Cookie.Builder()
        cookie = builder.domain(HttpUrl.parse(url)!!.host())
                .path("/")
                .name("STOKEN")
                .value(PassUIManager.getToken())
                .build()
                .toString()

        synCookies(context, url, cookie)
    }

    fun synCookies(context: Context, url: String, cookie: String) {
        // createInstance must run before CookieSyncManager.getInstance(), which otherwise throws
        // IllegalStateException.
        CookieSyncManager.createInstance(context)
        val cookieManager = android.webkit.CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setCookie(url, cookie)
        CookieSyncManager.getInstance().sync()
    }
}
