package com.solrodor.knight

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.util.UrlHandler

/**
 * 顺手付 wallet page: pays (goods, delivery fee, deposit, insurance) or binds the wallet in a
 * WebView on the URL the server returned. The callers listen for request code 1000: the page
 * ends by loading the websdk link `xxx://websdk?action=finish`, which returns RESULT_OK with
 * data (its query parameters as extras); leaving with back or close returns no data.
 */
class ShunShouFuActivity : BaseActivity<LifecycleCallback>() {

    companion object {
        const val REQUEST_CODE = 1000

        /**
         * An empty URL opens nothing.
         */
        fun start(activity: Activity, url: String?) {
            if (TextUtils.isEmpty(url)) return
            val intent = Intent(activity, ShunShouFuActivity::class.java)
            intent.putExtra("url", url)
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    private lateinit var webView: WebView

    override fun createPresenterProxy(): LifecycleCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_layout)
        val titleText = findViewById<TextView>(R.id.mTitleText)
        titleText.text = "顺手付"
        webView = findViewById(R.id.mWebView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null && UrlHandler.isWebSdkUrl(url)) {
                    handleWebSdkUrl(Uri.parse(url))
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                if (!TextUtils.isEmpty(title)) titleText.text = title
            }
        }
        findViewById<ImageView>(R.id.mBackImg).setOnClickListener { onBackPressed() }
        findViewById<ImageView>(R.id.mCloseImg).setOnClickListener { finish() }
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }

    private fun handleWebSdkUrl(uri: Uri) {
        if (uri.getQueryParameter("action") == "finish") {
            val data = Intent()
            for (name in uri.queryParameterNames) {
                data.putExtra(name, uri.getQueryParameter(name))
            }
            setResult(Activity.RESULT_OK, data)
            finish()
        }
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
