/*
 * Shows today's insurance status and an FAQ page in a WebView, and refreshes the status each time
 * the screen resumes. initData sets up the title bar and the WebView, then builds one
 * InsuranceHomeTask and its listener. onResume calls loadInsurance, which resubmits that same task
 * and listener each time. The loading indicator shows only on the first load or on a retry after
 * failure. Requests are tagged with the class name so onDestroy can cancel any that are still
 * pending.
 */
package com.solrodor.knight.insurance.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.insurance.task.InsuranceHomeTask
import com.solrodor.knight.managers.CookieManager
import com.solrodor.knight.models.InsuranceModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.knight.util.UrlHandler

class InsuranceActivity : BaseTitleActivity<LifecycleCallback>() {

    /**
     * Both are lateinit and are created in showAddWorkError. If loadInsurance ran first, it would
     * throw UninitializedPropertyAccessException, so the code relies on initData running before
     * onResume.
     */
    private lateinit var homeTask: InsuranceHomeTask

    private lateinit var listener: KnightOnSubscriberListener<InsuranceModel>

    /**
     * Stays true until the first onResume, so only that load shows the loading indicator; later
     * resumes refresh silently.
     */
    private var isFirstLoad = true

    private fun loadInsurance(showLoading: Boolean) {
        // Set again before every submission because the same task instance is reused across loads.
        homeTask.formParams["action_date"] = ""

        listener.isShowLoading = showLoading
        if (showLoading) {
            // The context is attached only for a visible load. Silent refreshes keep whatever
            // context an earlier load set.
            listener.context = this
        }
        RequestManager.getInstance().execute(homeTask).subscribe(listener)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun initLayout() {
        // The wide viewport with overview mode fits the page to the screen width, and every zoom
        // control is switched off.
        val settings = findViewById<WebView>(ResourceIds.ViewIds.mWebView).settings
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.displayZoomControls = false
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Cookies are set up before any page loads, so the FAQ request can carry them.
        CookieManager.initPassCookies(this, "https://app.example")

        findViewById<WebView>(ResourceIds.ViewIds.mWebView).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // Links that UrlHandler opens are consumed here; any other link falls back to
                    // the WebView's default handling.
                    if (UrlHandler.openUrl(this@InsuranceActivity, url)) {
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * Only creates the task and listener; nothing is sent until loadInsurance subscribes.
     */
    private fun showAddWorkError() {
        homeTask = InsuranceHomeTask()
        // onDestroy passes this same tag to RequestManager.cancel.
        homeTask.setTAG(javaClass.name)
        listener = object : KnightOnSubscriberListener<InsuranceModel>() {
            override fun onfailure(t: Throwable?) {
                // Retrying goes through loadInsurance(true), so the retry shows the loading
                // indicator again.
                this@InsuranceActivity.showError(R.drawable.icon_empty_failed, "", View.OnClickListener {
                    loadInsurance(true)
                })
            }

            override fun onsuccess(model: MotherModel<InsuranceModel>?) {
                hideError()
                model?.data?.let {
                    // An empty or null insurance_id means no policy today. The number view turns
                    // INVISIBLE and keeps its space, and only the state text changes.
                    findViewById<TextView>(ResourceIds.ViewIds.mInsuranceNumTv).visibility = if (TextUtils.isEmpty(it.insurance_id)) View.INVISIBLE else View.VISIBLE
                    if (TextUtils.isEmpty(it.insurance_id)) {
                        findViewById<TextView>(ResourceIds.ViewIds.mInsuranceStateTv).text = "今日无保单"
                    } else {
                        findViewById<TextView>(ResourceIds.ViewIds.mInsuranceStateTv).text = "今日已购买保单"
                        findViewById<TextView>(ResourceIds.ViewIds.mInsuranceNumTv).text = "保单号： ${it.insurance_id}"
                    }
                    // The tip row appears only when isexist_nopay is exactly 1; any other value
                    // removes it from the layout.
                    findViewById<RelativeLayout>(ResourceIds.ViewIds.mInsuranceTipLayout).visibility = if (it.isexist_nopay == 1) View.VISIBLE else View.GONE

                    // The FAQ path from the response is appended to the fixed site address.
                    findViewById<WebView>(ResourceIds.ViewIds.mWebView).loadUrl("https://app.example/${it.insurance_faq_url}")
                }
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_insurance_layout

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun initData() {
        StatusBarUtils.resetStatusBarMode(this)
        titleView.setTitle("我的保险").setTitleColor(Color.WHITE)
        titleView.getmLeftView().setTextBg(R.drawable.icon_back_white)
        titleView.getmRightView().setText("历史保单")
        titleView.getmRightView().getmTextView().textSize = 14f
        titleView.getmRightView().getmTextView().setTextColor(Color.WHITE)
        titleView.setRightClickListener(View.OnClickListener {
            InsuranceListActivity.start(this)
        })
        // The tip row and the right title button both open the history list.
        findViewById<RelativeLayout>(ResourceIds.ViewIds.mInsuranceTipLayout).setOnClickListener {
            InsuranceListActivity.start(this)
        }

        // The WebView gets its settings and client before any response can load the FAQ page into
        // it.
        initLayout()
        showAddWorkError()
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, InsuranceActivity::class.java))
        }
    }

    override fun isTitleTransparent() = true

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any request still pending under the tag set in showAddWorkError.
        RequestManager.getInstance().cancel(javaClass.name)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including after returning from the history list, so the status
        // stays current.
        loadInsurance(isFirstLoad)
        if (isFirstLoad) {
            isFirstLoad = false
        }
    }
}
