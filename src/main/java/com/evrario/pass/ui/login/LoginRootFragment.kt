/*
 * Hosts the login screen as a container for the password and SMS login fragments, with one shown
 * at a time. The title bar offers registration only when the UI config enables it; otherwise the
 * bar is hidden. Each child's switch listener shows its sibling and hides itself. The first child
 * shown follows the login type of the current pass flow.
 */
package com.evrario.pass.ui.login

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evrario.pass.ui.LoginType
import com.evrario.pass.ui.PassFlow
import com.evrario.pass.ui.PassTitleFragment
import com.evrario.pass.ui.PassUIManager
import com.evrario.pass.ui.R
import com.evrario.pass.ui.register.RegisterFragment
import com.evrario.pass.ui.view.PassTitleBar

/**
 * 登录根页面
 */
class LoginRootFragment : PassTitleFragment() {

    /**
     * Assigned in onViewCreated; the switch lambdas read these properties only when a button is
     * clicked, after both are set.
     */
    private lateinit var loginPwdFragment: LoginPwdFragment
    private lateinit var loginSmsFragment: LoginSmsFragment

    override fun createContentView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.lib_pass_fragment_login_root, parent, false)

    override fun onTitleBarReady(titleView: PassTitleBar) {
        super.onTitleBarReady(titleView)
        if (PassUIManager.passUIConfig.isRegisterEnabled) {
            val registerText = getString(R.string.register_text)
            titleView.run {
                setRightTextAndColor(registerText, Color.parseColor("#E7091D"))
                visibility = View.VISIBLE
                setLeftDrawable(0)
                setOnRightClickListener {
                    start(RegisterFragment.newInstance())
                }
            }
        } else {
            // Registration disabled hides the whole title bar, not just the right-hand text.
            titleView.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginPwdFragment = LoginPwdFragment.newInstance().apply {
            this.switchListener = {
                showHideFragment(loginSmsFragment, loginPwdFragment)
            }
        }
        loginSmsFragment = LoginSmsFragment.create().apply {
            this.switchListener = {
                showHideFragment(loginPwdFragment, loginSmsFragment)
            }
        }
        // If passFlow is not a LoginFlow, the type falls back to PASSWORD, giving index 0, so the
        // password fragment is shown first; SMS gives index 1.
        val defaultIndex =
            ((PassUIManager.passFlow as? PassFlow.LoginFlow)?.loginType ?: LoginType.PASSWORD).run {
                when (this) {
                    LoginType.PASSWORD -> 0
                    LoginType.SMS -> 1
                }
            }
        // The index refers to the fragments in the order passed here, password first and SMS
        // second.
        loadMultiRootFragments(
            R.id.loginRootContainerFl,
            defaultIndex,
            loginPwdFragment,
            loginSmsFragment
        )
    }

    companion object {
        fun newInstance() = LoginRootFragment()
    }
}
