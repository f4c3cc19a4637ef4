/*
 * Hosts a single in-app web page with a custom title bar, and routes the page's special navigation
 * links into native actions. The URL arrives through an Intent, either as an extra or as a query
 * parameter of the Intent data, and onCreate stores it before building the WebView. Links the
 * WebViewClient recognises as websdk links are decoded by handleWebSdkUrl into share,
 * right-button, title and new-page actions, and other links may be taken over by UrlHandler.
 * File-chooser requests are remembered in filePathCallback and answered from onActivityResult
 * under request code 2003, so launchImagePicker must run before that result arrives.
 */
package com.solrodor.knight.global

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Base64
import android.view.KeyEvent
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.Gson
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.image.ImageLoaderProvider
import com.solrodor.image.ImageOptions
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.CookieManager
import com.solrodor.knight.models.RightBtnModel
import com.solrodor.knight.models.ShareBean
import com.solrodor.knight.models.WebNewPageModel
import com.solrodor.knight.share.WechatShare
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.util.UrlHandler

class WebActivity : BaseActivity<LifecycleCallback>() {

    companion object Launcher {
        /**
         * 统一入口：跳转到 WebActivity 并加载指定 url。
         *
         * @param context 用于启动的 Context
         * @param url 要加载的网页 URL
         */
        fun start(context: android.content.Context, url: String) {
            val intent = Intent(context, WebActivity::class.java).apply {
                // The extra key "url" must match the key readUrlFromIntent reads; otherwise the
                // page opens with an empty URL.
                putExtra("url", url)
            }
            context.startActivity(intent)
        }
    }

    // WebView 相关：用于接收系统文件选择器回调并传回给 WebView
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    // Web 页面 URL，由 Intent 或外部 Intent 解析出来
    private var url: String = ""
    /**
     * Set at the start of onCreate, before any page can trigger a share action that reads it.
     */
    private lateinit var mShare: WechatShare

    /**
     * Created on first use, so pages that never send encoded params never build a Gson instance.
     */
    private val mGson: Gson by lazy { Gson() }

    /**
     * This screen passes no presenter to BaseActivity.
     */
    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    /**
     * The order matters: the URL is read before initWebView calls loadUrl with it, and the layout
     * is inflated before initWebView looks up its views.
     */
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        mShare = WechatShare(this)

        // 从 Intent 或外部 Intent 读取 url
        readUrlFromIntent()

        // 布局（包含 WebView 与标题栏）
        setContentView(R.layout.activity_web_layout)

        // 初始化 WebView 与各类监听
        initWebView()
    }

    /**
     * 从 Intent 中读取要加载的 URL；支持出现在 intent extra 或 intent data 的场景。
     * 如果无法获取 url 则保持原值不变。
     */
    private fun readUrlFromIntent() {
        // 首先尝试从默认 Intent extra 中读取
        url = intent.getStringExtra("url") ?: run {
            // 如果没有 extra，尝试从 intent.data 中拿出 query 参数 "url"
            intent.data?.let { intentData ->
                intentData.getQueryParameter("url")
            } ?: return
        }
    }

    /**
     * 检查urlStr是否为完整URL，如果不是则拼接为完整URL。
     */
    private fun ensureFullUrl(urlStr: String): String {
        if (urlStr.contains("://")) {
            // 已经是完整 URL
            return urlStr
        }
        // 需要拼接
        return "https://app.example/$urlStr"
    }

    /**
     * Any action other than the four listed, or a host other than "websdk", is silently ignored. A
     * missing "action" also ends the method, and so does a missing "params" for the actions that
     * need it.
     */
    private fun handleWebSdkUrl(url: String) {
        // 这里根据URL解析动作和参数
        val uri = Uri.parse(url)
        if (uri.host == "websdk") {
            val action = uri.getQueryParameter("action") ?: return
            when (action) {
                "share" -> {
                    // 分享
                    handleShare(uri)
                }

                "rightBtn" -> {
                    val paramJsonStr = uri.getQueryParameter("params") ?: return
                    handleRightButton(paramJsonStr)
                }

                "changeTitle" -> {
                    // A missing title clears the title text rather than leaving the old one.
                    val title = uri.getQueryParameter("title")
                    // 处理更改标题逻辑
                    runOnUiThread {
                        findViewById<TextView>(R.id.mTitleText).text = title ?: ""
                    }
                }

                "newPage" -> {
                    val paramJsonStr = uri.getQueryParameter("params") ?: return
                    handleNewPage(paramJsonStr)
                }
            }
        }
    }

    /**
     * The params value is Base64 text wrapping UTF-8 JSON for ShareBean. The method returns true
     * only when decoding, parsing and the share call all finish without an exception.
     */
    private fun handleShare(uri: Uri): Boolean {
        //这里根据URI中的参数执行分享逻辑
        val paramStr = uri.getQueryParameter("params")
        // 判断一下是否有参数
        if (!TextUtils.isEmpty(paramStr)) {
            // 先用base64解码params字段
            try {
                val paramBase64 = Base64.decode(paramStr, Base64.DEFAULT)
                val jsonStr = paramBase64.toString(Charsets.UTF_8)
                // 解析json字符串
                val shareData = mGson.fromJson(jsonStr, ShareBean::class.java)
                // 根据 to 字段选择分享到微信好友还是朋友圈
                val shareType = if (shareData.to == "wx") {
                    // Only a "to" value of exactly "wx" selects this type, and every other value,
                    // including null, selects the friend type.
                    WechatShare.ShareType.SHARE_WECHAT
                } else {
                    WechatShare.ShareType.SHARE_WECHAT_FRIEND
                }

                mShare.share(shareType, shareData, null)
                return true
            } catch (e: Exception) {
                // Bad Base64 or bad JSON ends up here, and the method then falls through to return
                // false.
                e.printStackTrace()

            }
        }
        return false
    }


    /**
     * Uses the same Base64-then-JSON format as handleShare, but for a RightBtnModel that
     * configures the title bar's right slot.
     */
    private fun handleRightButton(paramsBase64Str: String) {
        if (!TextUtils.isEmpty(paramsBase64Str)) {
            // 先用base64解码params字段
            try {
                val paramBase64 = Base64.decode(paramsBase64Str, Base64.DEFAULT)
                val jsonStr = paramBase64.toString(Charsets.UTF_8)
                val rightBtnModel: RightBtnModel = mGson.fromJson(jsonStr, RightBtnModel::class.java)
                // 处理右上角按钮逻辑
                runOnUiThread {
                    // An icon takes precedence: if both icon and text are set, only the image is
                    // loaded and the text view stays unchanged.
                    if (!TextUtils.isEmpty(rightBtnModel.icon)) {
                        // 显示右上角图标
                        ImageLoaderProvider.with(this).load(
                            findViewById<ImageView>(R.id.mRightImg),
                            rightBtnModel.icon,
                            ImageOptions.getDefault()
                        )
                    } else if (!TextUtils.isEmpty(rightBtnModel.text)) {
                        // 显示右上角文字
                        findViewById<TextView>(R.id.mRightText).text = rightBtnModel.text
                    }
                    // 设置点击事件
                    findViewById<LinearLayout>(R.id.rightLayout).setOnClickListener {
                        // The link is read when the user taps, not when the button is configured.
                        // A later rightBtn action replaces this listener with one bound to its own
                        // model.
                        val link = rightBtnModel.link
                        // 跳转到按钮对应的链接
                        val targetUrl = ensureFullUrl(link)
                        UrlHandler.handleUrl(this, targetUrl)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Decodes a WebNewPageModel from Base64 JSON and hands its URL to UrlHandler. A null or empty
     * URL does nothing.
     */
    private fun handleNewPage(paramsBase64Str: String) {
        if (!TextUtils.isEmpty(paramsBase64Str)) {
            // 先用base64解码params字段
            try {
                val paramBase64 = Base64.decode(paramsBase64Str, Base64.DEFAULT)
                val jsonStr = paramBase64.toString(Charsets.UTF_8)
                val newPageModel: WebNewPageModel =
                    mGson.fromJson(jsonStr, WebNewPageModel::class.java)
                // 处理新页面打开逻辑
                runOnUiThread {
                    val newUrl = newPageModel.url ?: ""
                    if (!TextUtils.isEmpty(newUrl)) {
                        val targetUrl = ensureFullUrl(newUrl)
                        UrlHandler.handleUrl(this, targetUrl)
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 初始化 WebView：
     * - 处理状态栏预留
     * - 初始化 cookie
     * - 配置 WebSettings、WebViewClient、WebChromeClient
     * - 处理 SSL 错误、页面内链跳转、文件选择等
     * - 为返回按钮与关闭按钮添加点击回调
     */
    fun initWebView() {


        // 针对 KitKat 及以上设置标题栏顶部边距以预留状态栏空间
        val titleLayout = findViewById<android.widget.RelativeLayout>(R.id.mTitleLayout)
        // This cast assumes the title bar's parent is a LinearLayout. Below KitKat the margin is
        // reset to 0, and from KitKat on it equals the status bar height.
        val titleLayoutParams = (titleLayout.layoutParams as android.widget.LinearLayout.LayoutParams).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                topMargin = StatusBarUtils.getStatusBarHeight(this@WebActivity)
            } else {
                topMargin = 0
            }
        }
        // The params are assigned again so the changed top margin takes effect in layout.
        findViewById<android.widget.RelativeLayout>(R.id.mTitleLayout).apply {
            // apply layout params
            layoutParams = titleLayoutParams
        }

        // Cookie 初始化
        CookieManager.initPassCookies(this, "https://app.example")

        // All settings and both clients are set up before loadUrl below, so the first page load
        // already uses them.
        val webView = findViewById<android.webkit.WebView>(R.id.mWebView)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.displayZoomControls = false
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // 在 Lollipop 及以上以兼容模式处理混合内容（http + https）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // MIXED_CONTENT_COMPATIBILITY_MODE
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        // WebViewClient：处理 SSL 错误与自定义 URL 路由
        webView.webViewClient = object : WebViewClient() {
            // Calling cancel stops the load for any certificate error, so such pages never render.
            override fun onReceivedSslError(view: android.webkit.WebView?, handler: android.webkit.SslErrorHandler?, error: android.net.http.SslError?) {
                // 证书校验失败时取消加载
                handler?.cancel()
            }

            // Returning true means the activity has consumed the link and the WebView does not
            // navigate. websdk links are always consumed here, even when handleWebSdkUrl ignores
            // their action.
            override fun shouldOverrideUrlLoading(view: android.webkit.WebView?, url: String?): Boolean {
                if (url != null) {
                    // websdk 链接走自己的解析分支
                    if (UrlHandler.isWebSdkUrl(url)) {
                        handleWebSdkUrl(url)
                        // The first URL has no host check beyond UrlHandler.isWebSdkUrl, while
                        // handleWebSdkUrl still requires the host "websdk".
                        return true
                    }
                    // 交给 UrlHandler 处理其它链接
                    if (UrlHandler.openUrl(this@WebActivity, url)) return true
                }
                // 默认行为交给 WebView
                return super.shouldOverrideUrlLoading(view, url)
            }
        }

        // WebChromeClient：处理文件选择器与标题更新
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                title?.let {
                    // Each page title replaces the header text, including one set earlier by a
                    // changeTitle action.
                    findViewById<TextView>(R.id.mTitleText).text = it
                }
            }

            // Android 5.0+ 的文件选择回调
            override fun onShowFileChooser(
                webView: android.webkit.WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The chooser's mode and accepted types in fileChooserParams are not consulted; an
                // image pick is always launched.
                launchImagePicker(filePathCallback)
                // Returning true tells the WebView that the callback will be answered later, from
                // onActivityResult.
                return true
            }

        }

        // If readUrlFromIntent found nothing, url is still the empty string at this point.
        webView.loadUrl(url)

        // 返回按钮：优先在页面内返回，否则退出 Activity
        findViewById<ImageView>(R.id.mBackImg).setOnClickListener {
            // The back icon walks the WebView history first, in the same way as onKeyDown, and
            // finishes the activity only when no history is left.
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                finish()
            }
        }

        // 关闭按钮：直接关闭 Activity
        findViewById<ImageView>(R.id.mCloseImg).setOnClickListener {
            finish()
        }
    }

    /**
     * 记录回调并启动系统图片选择器（使用 ACTION_PICK 打开相册）。
     */
    private fun launchImagePicker(callback: ValueCallback<Array<Uri>>?) {
        // The callback is stored in a field because the picked image arrives in a separate
        // callback, onActivityResult.
        filePathCallback = callback
        val intent = Intent(Intent.ACTION_PICK, null).apply {
            setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        }
        // The value 2003 must match the check in onActivityResult.
        startActivityForResult(intent, 2003)
    }

    /**
     * 接收并处理由系统文件选择器返回的结果（requestCode == 2003）。
     * 如果用户取消或未返回数据，callback 将收到 null。
     */
    @Suppress("DEPRECATION")

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // resultCode is not examined. A cancelled pick normally comes with no data, and the
        // WebView then receives null.
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 2003 && filePathCallback != null) {
            val result = data?.data
            // A single picked image is wrapped in a one-element array, as ValueCallback expects.
            filePathCallback?.onReceiveValue(if (result != null) arrayOf(result) else null)
        }
    }

    /**
     * 处理物理返回键：如果 WebView 有历史则返回上一页，否则交给父类处理。
     */
    @Suppress("DEPRECATION")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The WebView is looked up by id each time, because no reference to it is kept in a field.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<android.webkit.WebView>(R.id.mWebView).canGoBack()) {
            findViewById<android.webkit.WebView>(R.id.mWebView).goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

}
