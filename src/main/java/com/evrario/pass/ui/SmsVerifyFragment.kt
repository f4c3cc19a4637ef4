package com.evrario.pass.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrario.pass.core.model.request.GetSmsRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.NetResponse
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.GetSmsTask
import com.evrario.pass.ui.util.FormValidator
import com.evrario.pass.ui.view.PassTitleBar
import kotlinx.android.synthetic.main.lib_pass_fragment_sms_verify.*

/**
 * A phone number and an SMS code. The send button asks /api/getsmscode and counts down; the
 * confirm button hands both values to onConfirm once they are filled, with loading shown.
 */
abstract class SmsVerifyFragment : PassTitleFragment() {

    abstract fun titleText(): String

    abstract fun onConfirm(phone: String, vcode: String)

    /**
     * False when the code goes to the logged-in account's own phone: the number is then neither
     * checked nor sent.
     */
    protected open val needPhone = true

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.lib_pass_fragment_sms_verify, container, false)

    override fun onTitleBarReady(titleView: PassTitleBar) {
        super.onTitleBarReady(titleView)
        titleView.setTitleContent(titleText())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_send_sms.refreshCountDown()
        btn_send_sms.setOnClickListener {
            hideError()
            if (needPhone && FormValidator.isAccountEmpty(edt_phone, true)) return@setOnClickListener
            val phone = if (needPhone) edt_phone.editableText.toString() else null
            TaskRunner.create(GetSmsTask::class.java, GetSmsRequestModel(phone)) { task ->
                onResponse(task.response) { btn_send_sms?.startCountDown(it?.count?.toIntOrNull() ?: 60) }
            }
        }
        btn_confirm.setBackgroundDrawable(PassUIManager.passUIConfig.commonButtonBackgroundDrawable)
        btn_confirm.setTextColor(PassUIManager.passUIConfig.commonButtonTextColor)
        btn_confirm.setOnClickListener {
            hideError()
            if (needPhone && FormValidator.isAccountEmpty(edt_phone, true)) return@setOnClickListener
            if (FormValidator.isVcodeEmpty(edt_sms_code, true)) return@setOnClickListener
            showLoading()
            onConfirm(edt_phone.editableText.toString(), edt_sms_code.editableText.toString())
        }
    }

    /**
     * Hides loading, then passes the data of a successful reply on, or shows the error.
     */
    protected fun <T> onResponse(response: NetResponse<BaseResponseModel<T>>, onSuccess: (T?) -> Unit) {
        hideLoading()
        when (val status = response.status) {
            NetStatusSuccess -> response.jsonData!!.let {
                if (it.isResultSuccessful()) onSuccess(it.data) else showError(it.errmsg)
            }
            is NetStatusFailed -> showError(status.errorMessage)
        }
    }

    private fun showError(msg: String) {
        tv_error?.run {
            text = msg
            visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        tv_error?.run {
            text = ""
            visibility = View.INVISIBLE
        }
    }
}
