/*
 * Shows an agreement page in a WebView and, when submit is tapped, asks AgreementPresenter to
 * record acceptance. onCreate picks the settlement or part-time agreement from the cached rider
 * info and builds the page URL. It reads the supplier id from that URL's query, sets up the title,
 * button and WebView, then loads the page. The presenter calls back into onSupplierBound or
 * onSignAgreementBound. On a confirmed result, each clears its URL in the rider info, returns
 * RESULT_OK and closes.
 */
package com.solrodor.knight.supplier.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.managers.CookieManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.supplier.presenter.AgreementPresenter
import com.solrodor.knight.supplier.view.AgreementView
import com.solrodor.push.core.util.PushLogger
import com.solrodor.util.DensityUtils

class SupplierAgreementActivity : BaseActivity<AgreementPresenter>(), AgreementView {
    /**
     * Never null after onCreate, because a missing query parameter becomes an empty string.
     */
    var supplierId: String? = null
    private var titleText: TextView? = null
    private var submitText: TextView? = null
    private var webView: WebView? = null
    private var agreementUrl: String? = null
    override fun createPresenter(): AgreementPresenter? {
        return AgreementPresenter(this, this)
    }

    // true: settlement supplier agreement, false: part-time online signing agreement
    private var settlement = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supplier_agreement_layout)
        var title = "劳动服务协议"
        val riderInfoModel = RiderManager.getInstance().riderInfoModel
        // A non-empty settlement URL wins. A null rider info model makes isEmpty true, so it falls
        // to the sign-net branch.
        agreementUrl = if (!TextUtils.isEmpty(riderInfoModel?.bind_settlement_supplier_url)) {
            settlement = true
            "https://app.example/" + RiderManager.getInstance().riderInfoModel!!.bind_settlement_supplier_url
        } else {
            title = "社会兼职网签协议"
            settlement = false
            "https://app.example/" + RiderManager.getInstance().riderInfoModel?.sign_net_agreement_url
        }
        val uri = Uri.parse(agreementUrl)
        // For a URL ending in ?settlement_supplier_id=42 this yields "42". Without the parameter
        // it yields null, which the next line turns into "".
        supplierId = uri.getQueryParameter("settlement_supplier_id")
        if (null == supplierId) supplierId = ""
        titleText = findViewById(R.id.supplier_agreement_title_text)
        if (titleText != null) {
            titleText!!.text = title
        }
        val params = titleText?.layoutParams as RelativeLayout.LayoutParams
        // Sets the title's top margin to 65dp on KitKat and later and to 45dp before that,
        // converted to pixels.
        params.topMargin = DensityUtils.dip2px(this, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 65f else 45f)
        if (titleText != null) {
            titleText!!.layoutParams = params
        }
        submitText = findViewById(R.id.agree_submit_text)
        if (submitText != null) {
            submitText!!.setOnClickListener {
                // Does nothing if no presenter was created.
                val presenter = presenter as AgreementPresenter? ?: return@setOnClickListener
                // Picks the request from the branch chosen in onCreate.
                if (settlement) {
                    presenter.bindSettlementSupplier(supplierId)
                } else {
                    presenter.bindSignNetAgreement()
                }
            }
        }
        webView = findViewById(R.id.supplier_agreement_webview)
        // Runs before loadUrl, so the settings and cookie setup apply to the first page load.
        configureWebView()
        PushLogger.error("url --> $agreementUrl")
        if (webView != null) {
            webView!!.loadUrl(agreementUrl)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        val setting = if (webView != null) webView!!.settings else null
        if (setting != null) setting.javaScriptEnabled = true
        if (setting != null) setting.allowFileAccess = true
        if (setting != null) setting.builtInZoomControls = false
        if (setting != null) setting.setSupportZoom(false)
        if (setting != null) setting.displayZoomControls = false
        if (setting != null) setting.useWideViewPort = true
        if (setting != null) setting.loadWithOverviewMode = true
        // setMixedContentMode exists only from API 21, so older versions keep the WebView default.
        if (Build.VERSION.SDK_INT >= 21) {
            if (setting != null) setting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        }
        CookieManager.initPassCookies(this, "https://app.example")
    }

    override fun onSupplierBound(model: MotherModel<String>) {
        // Succeeds only when the data is exactly the string "true"; null or any other text leaves
        // the screen open.
        if (null == model.data || model.data != "true") return
        ToastManager.getInstance().show(R.drawable.icon_toast_success, "签订成功")
        val info = RiderManager.getInstance().riderInfoModel
        // Clearing the URL in the shared rider info means a later onCreate takes the sign-net
        // branch.
        info?.bind_settlement_supplier_url = ""
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onSignAgreementBound(model: MotherModel<Boolean>) {
        // Also rejects a null Boolean, since only a real true passes.
        if (true != model.data) return
        ToastManager.getInstance().show(R.drawable.icon_toast_success, "签订成功")
        val info = RiderManager.getInstance().riderInfoModel
        info?.sign_net_agreement_url = ""
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    /**
     * Starts the screen for a result with request code 100, so the caller receives the RESULT_OK
     * set on success.
     */
    companion object Launcher {
        fun start(activity: Activity) {
            val intent = Intent()
            intent.setClass(activity, SupplierAgreementActivity::class.java)
            activity.startActivityForResult(intent, 100)
        }
    }
}
