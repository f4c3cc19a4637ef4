/*
 * Runs the password login screen. It collects account, password and captcha, and keeps the login
 * button disabled until all three fields are filled. It submits the encrypted password with the
 * captcha token through TaskRunner, then handles the task's response in loginResultCallback. On
 * success it stores the user name, session keys and phone. On errno 30002 with a token it opens
 * password reset in the parent fragment. Any other failure shows the error and reloads the
 * captcha. The userName field carries the submitted name from the click handler to that callback.
 */
package com.evrario.pass.ui.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrario.pass.core.PassCoreUtil
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.model.request.LoginPasswordRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.model.response.PassAccountModel
import com.evrario.pass.core.task.LoginPasswordTask
import com.evrario.pass.ui.BaseFragment as PassBaseFragment
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.R
import com.evrario.pass.ui.reset.ForgotPwdFragment
import com.evrario.pass.ui.reset.ResetPasswordFragment
import com.evrario.pass.ui.util.FormValidator
import com.evrario.pass.ui.util.PreferenceHelper
import com.evrario.pass.ui.view.EditTextGroup
import kotlinx.android.synthetic.main.lib_pass_fragment_login_pwd.*

/**
 * 登录-密码页
 */
class LoginPwdFragment : PassBaseFragment() {

    // The parent sets this to swap to the other login mode; while it is null the switch button
    // does nothing.
    var switchListener: (() -> Unit)? = null
    // Captured on each login click, so the callback saves and forwards the name that was actually
    // submitted, even if the field is edited while the request runs.
    private var userName = ""

    private fun setupViews() {
        iv_logo.setImageDrawable(PassUIManager.passUIConfig.logo)
        restoreUserName()
        setupLoginButton()
        setupTextWatchers()
        setForgotPwdVisible(PassUIManager.passUIConfig.isForgotPwdVisible)
        btn_switch.run {
            setOnClickListener {
                switchListener?.invoke()
            }
            // INVISIBLE hides the button but keeps its layout space, unlike the GONE used for the
            // forgot-password button.
            visibility = if (PassUIManager.passUIConfig.isSwitchVisible) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }

    private fun setupTextWatchers() {
        // The login button is enabled only while every field registered below is filled, and
        // disabled as soon as any of them is cleared.
        val editTextGroup = EditTextGroup(object : EditTextGroup.EditTextGroupListener {
            override fun onAllFilled() {
                btn_login.isEnabled = true
            }

            override fun onPartialFilled() {
                btn_login.isEnabled = false
            }
        })
        // 设置TextWatcher
        editTextGroup.run {
            addEditText(et_username, "account")
            addEditText(
                et_password.editor,
                "pwd"
            )
            addEditText(et_captcha, "captcha")
        }
    }

    private fun setupLoginButton() {
        btn_login.run {
            // Starts disabled until the EditTextGroup reports that all fields are filled.
            isEnabled = false
            setBackgroundDrawable(PassUIManager.passUIConfig.buttonBackground)
            setTextColor(PassUIManager.passUIConfig.buttonTextColor)
            setOnClickListener {
                hideError()
                // 登录逻辑
                userName = et_username.editableText.toString()
                val userPwd = et_password.editableText.toString()
                val captcha = et_captcha.editableText.toString()
                // Any empty field shows a toast and sends no request.
                if (userName.isEmpty() || userPwd.isEmpty() || captcha.isEmpty()) {
                    FormValidator.showToast(getString(R.string.please_input_complete_info))
                    return@setOnClickListener
                }
                // Paired with hideLoading, which is the first step of loginResultCallback.
                showLoading()
                // The password is sent only in encrypted form, and the captcha answer travels with
                // the token of the image currently shown; the task is handed to
                // loginResultCallback when it finishes.
                TaskRunner.execute(
                    LoginPasswordTask::class.java,
                    LoginPasswordRequestModel(
                        userName,
                        PassCoreUtil.getEncrypt(userPwd),
                        captcha,
                        img_view_captcha.captchaToken
                    ),
                    ::loginResultCallback
                )
            }
        }
    }

    private fun restoreUserName() {
        // Reads the same key that a successful login writes; the empty default leaves the field
        // untouched.
        val userName = PreferenceHelper.getString("login_user_name", "")
        if (userName.isNotEmpty()) {
            et_username.run {
                setText(userName)
            }
        }
    }

    private fun showError(msg: String) {
        // The safe call skips the update when the error view is not available.
        txt_error?.run {
            text = msg
            visibility = View.VISIBLE
        }
    }

    private fun hideError() {
        txt_error?.run {
            text = ""
            visibility = View.INVISIBLE
        }
    }

    private fun loginResultCallback(task: LoginPasswordTask) {
        hideLoading()
        when (val status = task.response.status) {
            is NetStatusSuccess -> {
                // The !! throws if a successful network status arrives without parsed JSON data.
                val baseResponse = task.response.jsonData!! as BaseResponseModel<*>
                // Because jsonData is non-null here, the let block always runs and returns, so a
                // successful result never reaches the error handling below; a missing stoken or
                // stokenKey is stored as an empty string.
                if (baseResponse.isResultSuccessful()) {
                    // save userName
                    PreferenceHelper.saveString("login_user_name", userName)
                    // save token => stoken、stoken_key
                    (task.response.jsonData as BaseResponseModel<PassAccountModel>?)?.let { responseData ->
                        PassSessionStore.setStokenValue(responseData.data?.stoken ?: "")
                        PassSessionStore.setStokenKey(responseData.data?.stokenKey ?: "")
                        PassUIManager.saveLoginUserPhone(phone = responseData.data?.phone)
                        PassUIManager.onResult(PassResult.SuccessResult)
                        return
                    }
                }

                // Handles a failed result with errno 30002 that carries a "token" entry: it
                // notifies the login callback with true and opens password reset with the token,
                // the submitted name and the server message. The parentFragment cast throws if the
                // parent is not a PassBaseFragment.
                if (baseResponse.errno == 30002) {
                    // 跳转重置密码页
                    (baseResponse.data as PassAccountModel?)?.let {
                        if (it.containsKey("token")) {
                            it.get("token")?.let { token ->
                                PassUIManager.notifyLoginCallback(true)
                                (parentFragment as PassBaseFragment).run {
                                    start(
                                        ResetPasswordFragment.createWithTokenAndError(
                                            token,
                                            userName,
                                            baseResponse.errmsg
                                        )
                                    )
                                }
                                return
                            }
                        }
                    }
                }

                // Covers every other failed result, including 30002 without a token, and shows a
                // fresh captcha for the next attempt.
                showError(baseResponse.errmsg)
                img_view_captcha?.loadCaptcha()
            }

            is NetStatusFailed -> {
                // Handles transport-level failure, which has no server errno.
                showError(status.errorMessage)
                img_view_captcha?.loadCaptcha()
            }
        }
    }

    private fun setForgotPwdVisible(visible: Boolean) {
        if (visible) {
            btn_forgot_pwd.run {
                visibility = View.VISIBLE
                setOnClickListener {
                    (parentFragment as PassBaseFragment).start(ForgotPwdFragment.newInstance())
                }
            }
        } else {
            // GONE also removes the button's layout space.
            btn_forgot_pwd.visibility = View.GONE
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.lib_pass_fragment_login_pwd, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
        // Loads the first captcha only after setupViews has wired the fields.
        img_view_captcha.loadCaptcha()
    }

    companion object {
        fun newInstance() = LoginPwdFragment()
    }
}
