/*
 * Shows a web page inside a fragment. newInstance stores a URL and a title in the arguments
 * bundle, and onViewCreated resolves the URL, sets the title, and then configures and loads the
 * WebView. The WebView's onPause and onResume follow the fragment's, and onDestroyView stops and
 * destroys it before emptying the view cache. Views are looked up through findCachedView, which
 * keeps findViewById results in a map by id, so the cache must be cleared when the view is torn
 * down.
 */
package com.evrario.pass.ui.webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.evrario.pass.core.net.NetConfig
import com.evrario.pass.ui.BaseFragment
import com.evrario.pass.ui.ResourceIds
import com.evrario.pass.ui.util.FormValidator

/**
 * webview显示加载H5
 *
 * Fragment that loads an H5 page in a WebView
 */
class WebViewFragment : BaseFragment() {
    /**
     * Address passed to loadUrl; it stays empty when no H5_URL argument was given.
     */
    private var url = ""

    companion object {
        /**
         * The keys "H5_URL" and "h5_title" must match the ones read in onViewCreated and
         * initTitle.
         */
        fun newInstance(url: String, title: String): WebViewFragment {
            val args = Bundle()
            args.putString("H5_URL", url)
            args.putString("h5_title", title)
            val fragment = WebViewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun initTitle() {
        val titleTv = findCachedView(ResourceIds.IdRes.tv_title) as TextView
        val title = arguments?.getString("h5_title") ?: ""
        titleTv.text = title
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(ResourceIds.LayoutRes.lib_pass_fragment_webview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val originUrl = arguments?.getString("H5_URL")
        if (originUrl != null) {
            // Any value starting with "https" also starts with "http", so only the first test
            // decides. For example, "news/1" becomes NetConfig.baseUrl + "/news/1", while a value
            // starting with "http" is kept as is.
            if (!originUrl.startsWith("http") && !originUrl.startsWith("https")) {
                url = NetConfig.baseUrl + "/" + originUrl
            } else {
                url = originUrl
            }
        } else {
            // After the toast and the pop request, execution still continues to initTitle and
            // initWebView, with url left empty.
            FormValidator.showToast(getString(ResourceIds.StringRes.have_no_url))
            popFragment()
        }
        initTitle()
        initWebView()
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected fun initWebView() {
        val webSettings = (findCachedView(ResourceIds.IdRes.webview) as WebView).settings
        webSettings.loadsImagesAutomatically = true
        webSettings.saveFormData = false
        webSettings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            webSettings.textZoom = 100
        }
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSettings.allowFileAccess = true
        webSettings.databaseEnabled = true
        // The geolocation database and the app cache live in private app directories named
        // "database" and "cache", which getDir creates if they are absent.
        val databaseDir = mActivity.applicationContext.getDir("database", Context.MODE_PRIVATE)
        webSettings.setGeolocationDatabasePath(databaseDir.path)
        webSettings.setGeolocationEnabled(true)
        webSettings.domStorageEnabled = true
        val cacheDir = mActivity.applicationContext.getDir("cache", Context.MODE_PRIVATE)
        webSettings.setAppCachePath(cacheDir.path)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.setAppCacheEnabled(true)
        (findCachedView(ResourceIds.IdRes.webview) as WebView).scrollBarStyle =
            View.SCROLLBARS_INSIDE_OVERLAY
        // An exception from the over-scroll setting is only printed, so the client and the URL
        // below are still set.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                (findCachedView(ResourceIds.IdRes.webview) as WebView).overScrollMode =
                    WebView.OVER_SCROLL_NEVER
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        (findCachedView(ResourceIds.IdRes.webview) as WebView).webViewClient = WebViewClient()
        (findCachedView(ResourceIds.IdRes.webview) as WebView).loadUrl(url)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        try {
            // The cast is nullable because findCachedView returns null once the fragment has no
            // view or the id is missing.
            val mWebView = findCachedView(ResourceIds.IdRes.webview) as WebView?
            if (mWebView != null) {
                mWebView.stopLoading()
                mWebView.removeAllViews()
                mWebView.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The cache is cleared after destroy, so a later view of this fragment gets fresh lookups
        // instead of the destroyed WebView.
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        try {
            val mWebView = findCachedView(ResourceIds.IdRes.webview) as WebView?
            mWebView?.onPause()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            val mWebView = findCachedView(ResourceIds.IdRes.webview) as WebView?
            mWebView?.onResume()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**************************优化相关开始*****************************/
    private var cachedViews: HashMap<Int, View>? = null

    /**
     * The map is created on the first call. On a miss, the method queries the current view and
     * stores only non-null results, so a missing id is searched again on each call.
     */
    override fun findCachedView(viewId: Int): View? {
        val cached = cachedViews ?: HashMap<Int, View>().also { cachedViews = it }
        return cached[viewId] ?: view?.findViewById<View?>(viewId)?.also {
            cached[viewId] = it
        }
    }

    override fun clearViewCache() {
        cachedViews?.clear()
    }
    /**************************优化相关结束*****************************/
}
