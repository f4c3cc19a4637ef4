package com.evrario.pass.ui.register

import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.model.request.RegisterRequestModel
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.RegisterTask
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.SmsVerifyFragment

/**
 * Registers the phone with its SMS code; /api/reglogin logs the new account in, so the session is
 * kept as after a login.
 */
class RegisterFragment : SmsVerifyFragment() {

    override fun titleText() = "注册"

    override fun onConfirm(phone: String, vcode: String) {
        TaskRunner.create(RegisterTask::class.java, RegisterRequestModel(phone, vcode)) { task ->
            onResponse(task.response) { data ->
                PassSessionStore.setStokenValue(data?.stoken ?: "")
                PassSessionStore.setStokenKey(data?.stokenKey ?: "")
                PassUIManager.saveLoginUserPhone(data?.phone)
                PassUIManager.onResult(PassResult.SuccessResult)
            }
        }
    }

    companion object {
        fun newInstance() = RegisterFragment()
    }
}
