/*
 * Shows a full-screen web page whose address arrives in the launching intent, with a close button
 * that finishes the screen. The companion's start puts the address under KEY_URL, and onCreate
 * reads it back before inflating the layout. onCreate then pushes the web view below the status
 * bar and sets up JavaScript with no-zoom, wide-viewport rendering. It prepares cookies through
 * the app's own cookie manager and only then loads the address.
 */
package com.solrodor.knight.global

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.widget.RelativeLayout
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.push.core.util.PushLogger
import kotlinx.android.synthetic.main.activity_collect_payment_rule_layout.*

class RuleActivity : BaseActivity<LifecycleCallback>() {

    // The fade pair is set right after the base finish, so it applies to this screen's exit on
    // every path, including the close button.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    private var url: String? = null

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read before the layout is inflated; if the activity is started without going
        // through start, the value stays null.
        url = intent.getStringExtra(KEY_URL)
        setContentView(R.layout.activity_collect_payment_rule_layout)

        mCloseImg.setOnClickListener { finish() }

        // The cast assumes the web view's parent in this layout is a RelativeLayout; any other
        // parent type would throw ClassCastException here.
        val lp = mWebView.layoutParams as RelativeLayout.LayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            lp.topMargin = StatusBarUtils.getStatusBarHeight(this)
        }

        // Assigning the params back is what makes the changed top margin take effect.
        mWebView.layoutParams = lp

        mWebView.settings.let {
            //支持js
            it.javaScriptEnabled = true
            it.allowFileAccess = true
            //隐藏放大缩小按钮
            it.builtInZoomControls = false
            //不支持缩放
            it.setSupportZoom(false)
            it.displayZoomControls = false
            // Together with overview mode, this lays the page out at its own viewport width and
            // scales it down to fit the screen width.
            it.useWideViewPort = true
            it.loadWithOverviewMode = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and up, plain-HTTP subresources inside an HTTPS page are blocked.
                it.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        val bools = BooleanArray(1)
        bools[0] = false

        // Cookies are prepared before loadUrl so that the first request can already carry them.
        com.solrodor.knight.managers.CookieManager.initPassCookies(this, "https://app.example")

        PushLogger.error("url --> $url")

        mWebView.loadUrl(url)

    }

    companion object {

        private val KEY_URL = "url"

        fun start(context: Context, url: String) {
            val starter = Intent(context, RuleActivity::class.java)
                    .apply {
                        putExtra(KEY_URL, url)
                    }

            context.startActivity(starter)
        }
    }
}
