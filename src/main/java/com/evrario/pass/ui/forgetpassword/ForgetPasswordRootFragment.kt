package com.evrario.pass.ui.forgetpassword

import android.os.Bundle
import android.view.View
import com.evrario.pass.core.model.request.ModifyPhoneRequestModel
import com.evrario.pass.core.model.request.ValidateVCodeRequestModel
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.ModifyPhoneTask
import com.evrario.pass.core.task.ValidateVCodeTask
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.SmsVerifyFragment
import kotlinx.android.synthetic.main.lib_pass_fragment_sms_verify.*

/**
 * Change of phone in two steps. Without a token the code sent to the account's current phone is
 * checked; the token that yields opens the second step, where the new phone and its code are sent.
 */
class ForgetPasswordRootFragment : SmsVerifyFragment() {

    private val token get() = arguments?.getString("token_key")

    override val needPhone get() = token != null

    override fun titleText() = if (token == null) "验证原手机号" else "绑定新手机号"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (token == null) {
            edt_phone.setText(PassUIManager.getSavedLoginUserPhone())
            edt_phone.isEnabled = false
        }
    }

    override fun onConfirm(phone: String, vcode: String) {
        val token = token
        if (token == null) {
            TaskRunner.create(ValidateVCodeTask::class.java, ValidateVCodeRequestModel(vcode)) { task ->
                onResponse(task.response) { data ->
                    data?.token?.let { start(newInstance(it)) }
                }
            }
        } else {
            TaskRunner.create(ModifyPhoneTask::class.java, ModifyPhoneRequestModel(phone, vcode, token)) { task ->
                onResponse(task.response) { PassUIManager.onResult(PassResult.SuccessResult) }
            }
        }
    }

    companion object {
        fun newInstance(token: String? = null) = ForgetPasswordRootFragment().apply {
            arguments = Bundle().apply { putString("token_key", token) }
        }
    }
}
