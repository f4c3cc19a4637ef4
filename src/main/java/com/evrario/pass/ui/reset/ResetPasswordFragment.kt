/*
 * A screen where the user types a new password twice and submits it with a token taken from the
 * fragment arguments. The factory methods put the token, and optionally an error message and an
 * input account, into those arguments. onViewCreated wires the confirm button and shows any stored
 * error as an alert. On click, the input is checked, then the encrypted password goes to
 * ResetPasswordTask or SetPasswordTask depending on the input account. Success either pops this
 * flow off the back stack or saves the session and reports success, and failures are written into
 * the error TextView.
 */
package com.evrario.pass.ui.reset

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.evrario.pass.core.PassCoreUtil
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.model.request.ResetPasswordRequestModel
import com.evrario.pass.core.model.request.SetPasswordRequestModel
import com.evrario.pass.core.model.response.BaseResponseModel
import com.evrario.pass.core.model.response.NetStatusFailed
import com.evrario.pass.core.model.response.NetStatusSuccess
import com.evrario.pass.core.model.response.PassAccountModel
import com.evrario.pass.core.task.ResetPasswordTask
import com.evrario.pass.core.task.SetPasswordTask
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassTitleFragment
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.ResourceIds
import com.evrario.pass.ui.util.FormValidator
import com.evrario.pass.ui.util.PreferenceHelper
import com.evrario.pass.ui.view.DialogFactory
import com.evrario.pass.ui.view.PassTitleBar
import com.evrario.pass.ui.view.QuickDelEditView

internal class ResetPasswordFragment: PassTitleFragment() {

    companion object Factory{
        /**
         * Stores only the token, so there is no "input_acc" key: the title is the second-step
         * title, the click takes the reset path and onDestroyView sends no login callback.
         */
        fun createWithToken(token: String): ResetPasswordFragment{
            val fragment = ResetPasswordFragment()
            val bundle = Bundle()
            bundle.putString("token_key", token)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * The error message is shown as an alert when the view is created. A non-empty input
         * account selects the set-password path, and the key's presence alone triggers
         * notifyLoginCallback(false) when the view is destroyed.
         */
        fun createWithTokenAndError(token: String,
                                    inputAccount: String,
                                    errorMessage: String): ResetPasswordFragment {
            val fragment = ResetPasswordFragment()
            val bundle = Bundle()
            bundle.putString("token_key", token)
            bundle.putString("error_message_key", errorMessage)
            bundle.putString("input_acc", inputAccount)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * When this returns false, the click handler stops with no message of its own.
     */
    private fun matchPasswords(etPwd: EditText, etConfirmPwd: EditText): Boolean{
        return FormValidator.checkPasswordsMatch(etPwd, etConfirmPwd, true)
    }

    /**
     * Must run only after the view exists, because bindConfirmButton calls requireView().
     */
    private fun initTitleBar(){
        bindConfirmButton()
    }

    private fun bindConfirmButton(){
        val confirmText = requireView().findViewById<Button>(ResourceIds.IdRes.btn_confirm)
        // The button is styled from the shared passUIConfig before its listener is set.
        confirmText.setBackgroundDrawable(PassUIManager.passUIConfig.buttonBackground)
        confirmText.setTextColor(PassUIManager.passUIConfig.buttonTextColor)
        requireView().findViewById<Button>(ResourceIds.IdRes.btn_confirm).setOnClickListener {
            val pwd = requireView().findViewById<QuickDelEditView>(ResourceIds.IdRes.et_new_pwd).editableText.toString()
            val confirmPwd = requireView().findViewById<QuickDelEditView>(ResourceIds.IdRes.et_confirm_new_pwd).editableText.toString()
            // If either field is empty, a toast is shown and no request is sent.
            if(TextUtils.isEmpty(confirmPwd) || TextUtils.isEmpty(pwd)){
                val message = getString(ResourceIds.StringRes.please_input_complete_info)
                FormValidator.showToast(message)
                return@setOnClickListener
            }
            if(!matchPasswords(requireView().findViewById(ResourceIds.IdRes.et_new_pwd), requireView().findViewById(ResourceIds.IdRes.et_confirm_new_pwd))){
                return@setOnClickListener
            }
            // Both factory methods always set this key, so the !! throws only if the fragment was
            // built without them.
            val token = arguments!!.getString("token_key")!!
            // Each task callback below calls hideLoading first, so the spinner is cleared on every
            // outcome.
            showLoading()
            // Without an input account the password is reset; with one a new password is set for it
            val inputAcc = arguments?.getString("input_acc")?.isEmpty() ?: true
            // For example, a missing key and a value of "" both give true and take the reset path.
            if(inputAcc){
                // The password is encrypted with PassCoreUtil.getEncrypt before it is sent along
                // with the token.
                TaskRunner.create(ResetPasswordTask::class.java, ResetPasswordRequestModel(PassCoreUtil.getEncrypt(pwd), token)){
                    hideLoading()
                    val status = it.response.status
                    when(status){
                        NetStatusSuccess -> {
                            val responseModel = it.response.jsonData!! as BaseResponseModel<*>
                            if(responseModel.isResultSuccessful){
                                val fm = fragmentManager
                                if(fm != null){
                                    // Removes the last fragment in the manager and then pops two
                                    // back-stack entries. commitAllowingStateLoss lets this run
                                    // even after the state is saved.
                                    fragmentManager?.beginTransaction()?.remove(fm.fragments.last())?.remove(fm.fragments.last())?.commitAllowingStateLoss()
                                    fragmentManager!!.popBackStack()
                                    fragmentManager!!.popBackStack()
                                }
                            }else{
                                // The server answered but rejected the request, so its errmsg is
                                // shown. view? skips the update if the view is already gone when
                                // the callback arrives.
                                view?.findViewById<TextView>(ResourceIds.IdRes.tv_error)?.text = responseModel.errmsg
                            }
                        }
                        is NetStatusFailed -> {
                            // A transport-level failure shows the failure's own message instead.
                            view?.findViewById<TextView>(ResourceIds.IdRes.tv_error)?.text = status.errorMessage
                        }
                    }
                }
            }
            else {
                val message = SetPasswordRequestModel(PassCoreUtil.getEncrypt(pwd), token)
                TaskRunner.create(SetPasswordTask::class.java, message) {
                    hideLoading()
                    val status = it.response.status
                    when (status) {
                        NetStatusSuccess -> {
                            val responseModel = it.response.jsonData!! as BaseResponseModel<*>
                            if (responseModel.isResultSuccessful) {
                                // The input account is known to be non-empty on this path, so it
                                // is remembered as the login user name.
                                PreferenceHelper.saveString("login_user_name", arguments!!.getString("input_acc")!!)
                                // If data is null or not present, the session key and value are
                                // stored as empty strings.
                                PassSessionStore.setStokenValue((responseModel.data as PassAccountModel?)?.stoken ?: "")
                                PassSessionStore.setStokenKey((responseModel.data as PassAccountModel?)?.stokenKey ?: "")
                                PassUIManager.saveLoginUserPhone((responseModel.data as PassAccountModel?)?.phone)
                                // Only this path reports SuccessResult, and it does so after the
                                // session values are saved.
                                PassUIManager.onResult(PassResult.SuccessResult)
                            } else {
                                view?.findViewById<TextView>(ResourceIds.IdRes.tv_error)?.text = responseModel.errmsg
                            }
                        }
                        is NetStatusFailed -> {
                            view?.findViewById<TextView>(ResourceIds.IdRes.tv_error)?.text = status.errorMessage
                        }
                    }
                }
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false, so inflating does not add the layout to the container.
        return inflater.inflate(ResourceIds.LayoutRes.lib_pass_fragment_forget_reset, container, false)
    }

    override fun onTitleBarReady(titleView: PassTitleBar) {
        super.onTitleBarReady(titleView)
        // Checks only whether the key is present, unlike the click handler, which also treats an
        // empty value as no account.
        val titleContent = if(arguments?.containsKey("input_acc") == true){
            getString(ResourceIds.StringRes.modify_origin_password)
        }else{
            getString(ResourceIds.StringRes.modify_password_second_step)
        }
        titleView.setTitleContent(titleContent)
    }

    override fun onDestroyView() {
        // Runs every time the view is destroyed in input-account mode, including after a
        // successful set.
        val inputAcc = arguments?.containsKey("input_acc") == true
        if(inputAcc){
            PassUIManager.notifyLoginCallback(false)
        }
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTitleBar()
        arguments?.apply {
            // Shown on each view creation, so the alert appears again if the view is recreated.
            getString("error_message_key")?.apply {
                DialogFactory().showAlert(hostActivity, this, getString(ResourceIds.StringRes.confirm_ok))
            }
        }
    }

}
