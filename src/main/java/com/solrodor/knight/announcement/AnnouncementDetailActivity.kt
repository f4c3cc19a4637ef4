/*
 * Shows an announcement page in a WebView. Starter launches the screen only when a URL is given.
 * onBeforeCreate reads that URL and turns a relative path into a full address on the notice host.
 * initData sets the title, sets up cookies for that host, configures the WebView and loads the
 * URL.
 */
package com.solrodor.knight.announcement

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.managers.CookieManager

class AnnouncementDetailActivity :BaseTitleActivity<LifecycleCallback>() {

    private var url: String? = null

    companion object Starter {
        /**
         * With a null url nothing is started.
         */
        fun start(context: Context,url: String?) {
            url?.let {
                val intent = Intent(context, AnnouncementDetailActivity::class.java)
                intent.putExtra("url",it)
                context.startActivity(intent)
            }

        }
    }

    override fun onBeforeCreate(savedInstanceState: Bundle?) {
        super.onBeforeCreate(savedInstanceState)
        url = intent.getStringExtra("url")
        url?.let {
            // Any value that does not begin with "http" is treated as a path and appended to the
            // host, so "/n/1" becomes the host followed by "/n/1".
            if (!it.startsWith("http") && !it.startsWith("https")){
                url = "https://app-notice.example$it"
            }
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_announcement_detail

    override fun initData() {
        titleView.setTitle("消息详情")
        titleView.setLeftTextBg(R.drawable.icon_back)
        val webView = findViewById<WebView>(R.id.webview)
        // This is called before loadUrl at the end of this method.
        CookieManager.initPassCookies(this, "https://app-notice.example")

        val settings = webView.getSettings()
        settings.setJavaScriptEnabled(true)
        settings.setAllowFileAccess(false)
        settings.setBuiltInZoomControls(false)
        settings.setSupportZoom(false)
        settings.setDisplayZoomControls(false)
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        // The mixed-content setting is only applied on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)
        }
        webView.loadUrl(url)
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }
}
