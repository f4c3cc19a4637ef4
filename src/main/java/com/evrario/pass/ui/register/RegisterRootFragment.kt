package com.evrario.pass.ui.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrario.pass.core.PassCoreUtil
import com.evrario.pass.core.model.request.ModifyPasswordRequestModel
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.task.ModifyPasswordTask
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassTitleFragment
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.R
import com.evrario.pass.ui.util.FormValidator
import com.evrario.pass.ui.view.PassTitleBar
import kotlinx.android.synthetic.main.lib_pass_fragment_modify_pwd.*

/**
 * Change of password for the logged-in account: the old password and the new one twice.
 */
class RegisterRootFragment : PassTitleFragment() {

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.lib_pass_fragment_modify_pwd, container, false)

    override fun onTitleBarReady(titleView: PassTitleBar) {
        super.onTitleBarReady(titleView)
        titleView.setTitleContent("修改密码")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btn_confirm.setBackgroundDrawable(PassUIManager.passUIConfig.commonButtonBackgroundDrawable)
        btn_confirm.setTextColor(PassUIManager.passUIConfig.commonButtonTextColor)
        btn_confirm.setOnClickListener {
            showError("")
            if (FormValidator.isBlank(et_old_pwd)) {
                FormValidator.showToast(getString(R.string.please_input_complete_info))
                return@setOnClickListener
            }
            if (!FormValidator.checkPasswordsMatch(et_new_pwd, et_confirm_new_pwd, true)) return@setOnClickListener
            showLoading()
            val request = ModifyPasswordRequestModel(PassCoreUtil.getEncrypt(et_new_pwd.editableText.toString()),
                    PassCoreUtil.getEncrypt(et_old_pwd.editableText.toString()))
            TaskRunner.create(ModifyPasswordTask::class.java, request) { task ->
                hideLoading()
                when (val status = task.response.status) {
                    NetStatusSuccess -> task.response.jsonData!!.let {
                        if (it.isResultSuccessful()) PassUIManager.onResult(PassResult.SuccessResult) else showError(it.errmsg)
                    }
                    is NetStatusFailed -> showError(status.errorMessage)
                }
            }
        }
    }

    private fun showError(msg: String) {
        tv_error?.run {
            text = msg
            visibility = if (msg.isEmpty()) View.INVISIBLE else View.VISIBLE
        }
    }

    companion object {
        fun newInstance() = RegisterRootFragment()
    }
}
