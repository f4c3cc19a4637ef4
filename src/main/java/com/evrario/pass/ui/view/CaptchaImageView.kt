/*
 * Shows a captcha picture inside an inflated frame and keeps the token that came with it.
 * loadCaptcha puts up a loading label and runs CaptchaPicUrlTask through TaskRunner. Its callback
 * either shows the bitmap and hides the label, or calls showLoadError, which shows a failure label
 * and toasts the message. Tapping the view loads a new picture, and captchaToken is what callers
 * read afterwards.
 */
package com.evrario.pass.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.evrario.pass.core.model.request.GetCaptchaPicUrlRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.CaptchaPicTaskModel
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.CaptchaPicUrlTask
import com.evrario.pass.ui.ResourceIds
import com.evrario.pass.ui.util.FormValidator

class CaptchaImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0): FrameLayout(context, attrs, defStyleAttr), View.OnClickListener {

    init {
        inflate(context, ResourceIds.LayoutRes.lib_pass_layout_captcha_image_view, this)
        // The whole frame is its own click target, so a tap anywhere on it requests a new picture.
        setOnClickListener(this)
    }

    private fun showLoadError(errorMessage: String) {
        findViewById<TextView>(ResourceIds.IdRes.mTvCaptcha).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.IdRes.mTvCaptcha).text = context.getString(ResourceIds.StringRes.load_failed)
        FormValidator.showToast(errorMessage)
        // Clearing the token means a reader of captchaToken after a failed load gets an empty
        // string rather than the token of an earlier picture.
        captchaToken = ""
    }

    var captchaToken = ""

    fun loadCaptcha() {
        visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.IdRes.mTvCaptcha).visibility = View.VISIBLE
        findViewById<TextView>(ResourceIds.IdRes.mTvCaptcha).text = context.getString(ResourceIds.StringRes.loading)
        // The token from an earlier load stays in captchaToken until this callback replaces or
        // clears it. A status that is neither NetStatusSuccess nor NetStatusFailed leaves the
        // loading label showing.
        TaskRunner.create(CaptchaPicUrlTask::class.java, GetCaptchaPicUrlRequestModel()) {
            task ->
            val status = task.response.status
            if (status == NetStatusSuccess) {
                val responseModel = task.response.jsonData!!
                if (responseModel.isResultSuccessful) {
                    captchaToken = responseModel.data?.token!!
                    findViewById<ImageView>(ResourceIds.IdRes.mIvCaptcha)?.setImageBitmap(responseModel.data!!.bitmap)
                    findViewById<ImageView>(ResourceIds.IdRes.mIvCaptcha)?.visibility = View.VISIBLE
                    findViewById<TextView>(ResourceIds.IdRes.mTvCaptcha)?.visibility = View.GONE
                } else {
                    showLoadError(responseModel.errmsg)
                }
            } else if (status is NetStatusFailed) {
                showLoadError(status.errorMessage)
            }
        }
    }

    override fun onClick(v: View) {
        loadCaptcha()
    }
}
