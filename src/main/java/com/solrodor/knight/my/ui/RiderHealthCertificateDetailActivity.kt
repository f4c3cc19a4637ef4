/*
 * Shows a rider's health certificate: it sets up the title bar with a guide button, then requests
 * the certificate detail and fills the text and image views from the result. A failed request
 * shows a toast and an error view whose click retries the request. The guide button opens a web
 * page from the cached app config, fetching the config first when the URL is missing. Resubmitting
 * opens the edit screen with request code 6003, and an OK result for that code closes this screen.
 */
package com.solrodor.knight.my.ui

import android.content.Intent
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.image.ImageOptions
import com.solrodor.image.loader.ImageLoaderFactory
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.WebActivity
import com.solrodor.knight.managers.AppConfigManager
import com.solrodor.knight.models.RiderHealthCertificateDetailModel
import com.solrodor.knight.my.tasks.GetRiderHealthCertificateDetailTask
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Description:骑士健康证详情页
 */
class RiderHealthCertificateDetailActivity : BaseTitleActivity<LifecycleCallback>() {


    companion object {
        fun start(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, RiderHealthCertificateDetailActivity::class.java))
        }
    }

    override fun getLayoutId() = R.layout.activity_rider_health_certificate_detail

    /**
     * No presenter is created; the screen calls the task and the config manager directly.
     */
    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        // The title bar is configured before loading starts, so the guide button works even while
        // the detail request is pending or has failed.
        showAddWorkError()
        initLayout()
    }

    private fun initLayout() {
        showLoading()
        GetRiderHealthCertificateDetailTask.request {
            hideLoading()
            // Success requires errno 0; a null response makes the comparison null == 0, which is
            // false, so it takes the error branch.
            if (it?.errno == 0) {
                renderCertificate(it.data!!)
            } else {
                ToastManager.getInstance().show(it?.errmsg ?: "网络请求失败")
                // The retry hides the error view and calls initLayout again, which shows loading
                // and repeats the whole request.
                showError(R.drawable.icon_empty_failed, "网络连接失败，请重新加载", View.OnClickListener {
                    hideError()
                    initLayout()
                })
            }
        }
    }

    private fun renderCertificate(model: RiderHealthCertificateDetailModel) {
        var certificateCodeTv = findViewById<TextView>(R.id.riderHealthCertificateCodeTv)
        certificateCodeTv?.text = model.healthCard ?: ""
        var certificateIssuedByTv = findViewById<TextView>(R.id.riderHealthCertificateIssuedByTv)
        certificateIssuedByTv?.text = model.healthCardAuthority ?: ""

        var sdf_input = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
        var sdf_output = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        // Parsing with a ParsePosition returns null instead of throwing, so a missing or
        // unparsable date leaves the expiry text empty; eight digits in yyyyMMdd order are
        // reformatted as year年month月day日.
        var date = sdf_input.parse(model.healthCardDate ?: "", ParsePosition(0))
        var expiredTimeTv = findViewById<TextView>(R.id.riderHealthCertificateExpiredTimeTv)
        expiredTimeTv?.text = if (date != null) sdf_output.format(date) else ""

        // Only the first comma-separated URL is displayed; if picUrls is null the image view is
        // left untouched.
        val picList = model.picUrls?.split(",")
        if (picList != null && picList.isNotEmpty()) {
            val imageLoader = ImageLoaderFactory.get(this)
            imageLoader.display(findViewById<ImageView>(R.id.riderHealthCertificatePicIv), picList[0],
                    ImageOptions.getDefault().also {
                        it.fitXY = false
                        it.circleCrop = false
                        it.errorResId = R.color.color_F2F2F2
                    })
        }

        findViewById<TextView>(R.id.reSubmitBottomButton).setOnClickListener {
            // Request code 6003 must match the check in onActivityResult.
            RiderHealthCertificateEditActivity.start(this, 6003)
        }
    }

    private fun showAddWorkError() {
        titleView.setTitleText("健康证")
        //办证指南按钮
        titleView.setRightText("办证指南")
        titleView.setRightClickListener {
            val configModel = AppConfigManager.getConfigModel()
            // A null config or a null URL both fall through to fetching the config from the
            // server.
            if (configModel != null && configModel.healthCardH5Url != null) {
                //直接跳转
                WebActivity.start(this@RiderHealthCertificateDetailActivity, configModel.healthCardH5Url!!)
            } else {
                //查询数据
                showLoading()
                AppConfigManager.updateAppConfig {
                    hideLoading()
                    val healthCardH5Url = it?.data?.healthCardH5Url
                    // An empty URL counts as a failure here, and the server's errmsg is preferred
                    // over the default toast text.
                    if (healthCardH5Url.isNullOrEmpty()) {
                        ToastManager.getInstance().show(if (it?.errmsg.isNullOrEmpty()) "获取办证指南信息失败" else it?.errmsg)
                    } else {
                        WebActivity.start(this@RiderHealthCertificateDetailActivity, it?.data?.healthCardH5Url!!)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code or result leaves the screen open.
        if (requestCode == 6003 && resultCode == RESULT_OK) {
            finish()
        }
    }
}
