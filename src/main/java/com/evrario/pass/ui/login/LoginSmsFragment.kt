/*
 * Runs phone-number and SMS-code login. onViewCreated fills in the last saved phone, then wires
 * the send-code button, the input watchers, the login button and the agreement link. The send-code
 * button starts a GetSmsTask and begins a countdown when it succeeds. The login button starts
 * either an AutoRegisterLoginTask or a LoginSmsTask, and both report to loginResultCallback. That
 * callback stores the session values, or opens the reset screen, or shows an error in txt_error,
 * and it reads the phone field that the click handler captured.
 */
package com.evrario.pass.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.net.NetTask as AbsNetworkTask
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.model.request.AutoRegisterLoginRequestModel
import com.evrario.pass.core.model.request.GetSmsRequestModel
import com.evrario.pass.core.model.request.LoginSmsRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.model.response.PassAccountModel
import com.evrario.pass.core.task.AutoRegisterLoginTask
import com.evrario.pass.core.task.GetSmsTask
import com.evrario.pass.core.task.LoginSmsTask
import com.evrario.pass.ui.BaseFragment as PassBaseFragment
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.R
import com.evrario.pass.ui.reset.ResetPasswordFragment
import com.evrario.pass.ui.util.FormValidator
import com.evrario.pass.ui.util.PreferenceHelper
import com.evrario.pass.ui.view.EditTextGroup
import com.evrario.pass.ui.webview.WebViewFragment
import kotlinx.android.synthetic.main.lib_pass_fragment_login_sms.*

class LoginSmsFragment : PassBaseFragment() {

    companion object {
        fun create() = LoginSmsFragment()
    }

    // Invoked by btn_switch; when null the button click does nothing.
    var switchListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lib_pass_fragment_login_sms, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume so the send button's countdown is refreshed after the fragment
        // returns to the foreground.
        btn_send_sms.refreshCountDown()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restoring first means setupSendSmsButton's hasPhoneInput check already sees the saved
        // number, and the setText happens before the text watcher is attached.
        restorePhone()
        setupSendSmsButton()
        setupInputWatchers()
        setupLoginButton()
        setupProtocol()

        btn_switch.setOnClickListener {
            switchListener?.invoke()
        }
        // INVISIBLE rather than GONE keeps the button's layout space when it is hidden.
        btn_switch.visibility = if (PassUIManager.passUIConfig.isSwitchVisible) View.VISIBLE else View.INVISIBLE
    }

    // Set from the field at login click time, so the callback saves and forwards the submitted
    // number even if the field changed meanwhile.
    private var phone = ""

    // Shared by both login tasks. hideLoading pairs with the showLoading in setupLoginButton and
    // runs first on every outcome.
    private fun loginResultCallback(task: AbsNetworkTask<*, BaseResponseModel<PassAccountModel>>) {
        hideLoading()
        when (val status = task.response.status) {
            is NetStatusSuccess -> {
                // A success status is assumed to carry a body; a null jsonData throws here.
                val baseResponseModel = task.response.jsonData!!
                if (baseResponseModel.isResultSuccessful()) {
                    // Both keys get the same number; "login_user_phone_clear" is what restorePhone
                    // reads back.
                    PreferenceHelper.saveString("login_user_name", phone)
                    PreferenceHelper.saveString("login_user_phone_clear", phone)
                    task.response.jsonData?.run {
                        // Missing stoken values are stored as empty strings rather than skipped.
                        PassSessionStore.setStokenValue(data?.stoken ?: "")
                        PassSessionStore.setStokenKey(data?.stokenKey ?: "")
                        PassUIManager.saveLoginUserPhone(data?.phone)
                        PassUIManager.onResult(PassResult.SuccessResult)
                        // run is inline, so this return leaves loginResultCallback and success
                        // never reaches the error handling below.
                        return
                    }
                }
                // Only errno 30002 whose data holds a "token" key is routed to password reset. A
                // key mapped to null falls through to showError.
                if (baseResponseModel.errno == 30002 && baseResponseModel.data?.containsKey("token") == true) {
                    val token = baseResponseModel.data!!.get("token")
                    if (token != null) {
                        // The login callback is notified with true before the reset screen is
                        // pushed onto the parent fragment.
                        PassUIManager.notifyLoginCallback(true)
                        (parentFragment as PassBaseFragment).start(ResetPasswordFragment.Factory
                            .createWithTokenAndError(token, phone, baseResponseModel.errmsg))
                        return
                    }
                }
                // Any other failed result, including errno 30002 without a token, shows the server
                // message.
                showError(baseResponseModel.errmsg)
            }
            is NetStatusFailed -> {
                showError(status.errorMessage)
            }
        }
    }

    // txt_error is read into a nullable, so a callback arriving when the view is gone does nothing
    // instead of throwing.
    private fun showError(errorString: String) {
        val errorView: TextView? = txt_error

        if (errorView != null) {
            errorView.text = errorString
            errorView.visibility = View.VISIBLE
        }
    }

    // The agreement row is shown only when auto-register is enabled and an agreement is
    // configured; otherwise it is GONE.
    private fun setupProtocol() {
        val agreementConfig = PassUIManager.passUIConfig.agreement
        val visibility = if (PassUIManager.passUIConfig.isAutoRegisterEnabled && agreementConfig != null) {
            tv_protocol_url.apply {
                text = agreementConfig.agreementName
                setTextColor(agreementConfig.agreementNameTextColor)
                setOnClickListener {
                    (parentFragment as PassBaseFragment).start(
                        WebViewFragment.newInstance(agreementConfig.agreementUrl, agreementConfig.agreementName))
                }
            }
            View.VISIBLE
        } else {
            View.GONE
        }
        ll_protocol.visibility = visibility
    }

    private fun setupLoginButton() {
        btn_login.setBackgroundDrawable(PassUIManager.passUIConfig.buttonBackground)
        btn_login.setTextColor(PassUIManager.passUIConfig.buttonTextColor)
        btn_login.setOnClickListener {
            hideErrorText()

            phone = edt_phone.editableText.toString()
            val smsCode = edt_sms_code.editableText.toString()

            // An empty phone or code shows a toast and sends no request, so loading is never
            // shown.
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(smsCode)) {
                FormValidator.showToast(getString(R.string.please_input_correct_info))
                return@setOnClickListener
            }

            showLoading()

            // With auto-register enabled, an unknown number can be registered by the same request;
            // both branches send the same phone and code.
            if (PassUIManager.passUIConfig.isAutoRegisterEnabled) {
                TaskRunner.createWithCallback(AutoRegisterLoginTask::class.java, AutoRegisterLoginRequestModel(phone, smsCode)) {
                    loginResultCallback(it)
                }
            } else {
                TaskRunner.createWithCallback(LoginSmsTask::class.java, LoginSmsRequestModel(phone, smsCode)) {
                    loginResultCallback(it)
                }
            }
        }
    }

    // Empty or missing saved values leave the phone field untouched.
    private fun restorePhone() {
        val lastLoginPwd = PreferenceHelper.getString("login_user_phone_clear", "")

        if (!TextUtils.isEmpty(lastLoginPwd)) {
            edt_phone.setText(lastLoginPwd)
        }
    }

    private fun setupInputWatchers() {
        // The group reports whether both fields are filled. Even when all are filled, login stays
        // disabled unless the phone text is non-empty.
        EditTextGroup(object : EditTextGroup.EditTextGroupListener {

            override fun onAllFilled() {
                btn_login.isEnabled = hasPhoneInput()
            }

            override fun onPartialFilled() {
                btn_login.isEnabled = false
            }

        }).apply {
            addEditText(edt_phone, "phone")
            addEditText(edt_sms_code, "vcode")
        }
    }

    // The initial enable flag comes from hasPhoneInput and is later driven by the text watcher
    // below.
    private fun setupSendSmsButton() {
        btn_send_sms.setPublicEnableFlag(hasPhoneInput())
        btn_send_sms.setOnClickListener {
            hideErrorText()
            // The phone is re-read at click time, independent of the phone field used for login.
            TaskRunner.createWithCallback(GetSmsTask::class.java, GetSmsRequestModel(readPhoneInput())) { task ->
                when (val status = task.response.status) {
                    NetStatusSuccess -> {
                        val baseResponseModel = task.response.jsonData!!
                        if (baseResponseModel.isResultSuccessful()) {
                            // The countdown length comes from data.count, so "90" gives 90
                            // seconds, and a missing or non-numeric count such as "abc" gives 60.
                            btn_send_sms?.startCountDown(baseResponseModel.data?.count?.toIntOrNull() ?: 60)
                        } else {
                            showError(baseResponseModel.errmsg)
                        }
                    }
                    is NetStatusFailed -> {
                        showError(status.errorMessage)
                    }
                }
            }
        }

        edt_phone.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable) {
                // After every edit, the send button's flag follows FormValidator.isAccountEmpty
                // rather than the plain emptiness check used at setup.
                btn_send_sms.setPublicEnableFlag(!FormValidator.isAccountEmpty(edt_phone, false))
            }
        })
    }

    // INVISIBLE keeps the error line's space, so the layout does not jump when errors appear or
    // clear.
    private fun hideErrorText() {
        val errorView: TextView? = txt_error

        if (errorView != null) {
            errorView.text = ""
            errorView.visibility = View.INVISIBLE
        }
    }

    private fun readPhoneInput() = edt_phone.editableText.toString()

    private fun hasPhoneInput() = !TextUtils.isEmpty(readPhoneInput())

}
