package com.evrario.pass.ui.reset

import com.evrario.pass.core.model.request.ValidateVCodeRequestModel
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.ValidateVCodeTask
import com.evrario.pass.ui.SmsVerifyFragment

/**
 * First step of forgot-password: the phone's SMS code is checked, and the token it yields opens
 * ResetPasswordFragment, which sets the new password.
 */
class ForgotPwdFragment : SmsVerifyFragment() {

    override fun titleText() = "找回密码"

    override fun onConfirm(phone: String, vcode: String) {
        TaskRunner.create(ValidateVCodeTask::class.java, ValidateVCodeRequestModel(vcode, phone)) { task ->
            onResponse(task.response) { data ->
                data?.token?.let { start(ResetPasswordFragment.createWithToken(it)) }
            }
        }
    }

    companion object {
        fun newInstance() = ForgotPwdFragment()
    }
}
