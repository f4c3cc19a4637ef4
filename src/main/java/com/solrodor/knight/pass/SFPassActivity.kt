/*
 * Hosts the pass SDK's login, registration and password screens inside a container layout, picks
 * which flow to show from an integer request code, and acts on the flow's result. The Launcher
 * companion starts the screen either from the application context with no code, or for a result
 * with the code stored as an intent extra. onCreate looks that code up in requestHandlers, hands
 * the flow to PassUIManager and wires the register button to open a web page. A successful login
 * sets up cookies and loads rider info before HomeActivity opens; any non-success result simply
 * finishes this screen.
 */
package com.solrodor.knight.pass

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.dns.RequestManager
import com.solrodor.knight.HomeActivity
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.global.WebActivity
import com.solrodor.knight.managers.AppConfigManager
import com.solrodor.knight.managers.LoginManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.RiderInfoModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.rxservices.RiderInfoTask
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.ui.LoginType
import com.evrario.pass.ui.PassFlow
import com.evrario.pass.ui.PassResult
import com.evrario.pass.ui.PassUIManager

class SFPassActivity : BaseActivity<LifecycleCallback>() {

    override fun shouldShowLoading(): Boolean {
        return false
    }

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    // Pass flow shown for each request code
    private val requestHandlers = mapOf(
        1001 to PassFlow.LoginFlow(LoginType.PASSWORD, ::onWeakPasswordCallback),
        1005 to PassFlow.LoginFlow(LoginType.PASSWORD, ::onWeakPasswordCallback),
        -1 to PassFlow.LoginFlow(LoginType.PASSWORD, ::onWeakPasswordCallback),
        1002 to PassFlow.LoginFlow(LoginType.SMS, ::onWeakPasswordCallback),
        1003 to PassFlow.RegisterFlow,
        1004 to PassFlow.ForgetPasswordFlow
    )

    /**
     * Two launch paths: start() uses the application context and sends no code, so onCreate falls
     * back to -1, which is password login; startForResult sends the code as the extra and also
     * uses it as the activity request code.
     */
    companion object Launcher {
        fun launcher() = start()

        fun start(activity: Activity, requestCode: Int) = startForResult(activity, requestCode)

        /**
         * Forgets the pass session on this device at once; the logout request already holds it.
         */
        fun clearLoginState() = PassSessionStore.clear()

        fun start() {
            val application = SFKnightApplication.getApplication()
            val intent = Intent(application, SFPassActivity::class.java).apply {
                // Android requires this flag when an activity is started from a non-activity
                // context such as the application.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            application.startActivity(intent);
        }

        fun startForResult(activity: Activity, requestCode: Int) {
            val intent = Intent(activity, SFPassActivity::class.java)
            // The key must match the one read in onCreate.
            intent.putExtra("request_code", requestCode)
            activity.startActivityForResult(intent, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_container)
        // Defaulting to -1 makes a launch through start() show the password login flow, because -1
        // is a key in requestHandlers.
        val requestCode = intent.getIntExtra("request_code", -1)
        val flow = requestHandlers[requestCode]
        // A code missing from the map, such as 1006, gives null: no flow is started and the
        // register button keeps the layout's own visibility, though its click listener is still
        // set below.
        flow?.let {
            // Shown only for the two login flows and hidden for registration and forget-password;
            // onWeakPasswordCallback can change it again later.
            registerButton().visibility =
                if (it is PassFlow.LoginFlow) View.VISIBLE else View.GONE
            // The lambda captures the started flow, so handlePassResult can branch on both the
            // flow and its result.
            PassUIManager.start(it, this, { r ->
                handlePassResult(
                    it,
                    r
                )
            }, R.id.passSdkContainerFl)
        }
        registerButton().setOnClickListener {
            // A cached register URL is used at once, and the labelled return skips the config
            // refresh.
            AppConfigManager.getConfigModel()?.registerH5Url?.let { url ->
                WebActivity.start(this, url)
                return@setOnClickListener
            }
            showProgressDialog()
            // With no cached URL the config is fetched, and the progress dialog is hidden before
            // the response is checked.
            AppConfigManager.updateAppConfig {
                hideProgressDialog()
                val url = it?.data?.registerH5Url
                // A null or empty URL shows the server's errmsg if it is non-empty, otherwise the
                // fixed fallback text.
                if (url.isNullOrEmpty()) {
                    (it?.errmsg?.takeIf { it.isNotEmpty() } ?: "获取注册信息失败，请稍后再试").let { msg ->
                        ToastManager.getInstance().show(msg)
                    }
                } else {
                    WebActivity.start(this, url)
                }
            }
        }
    }

    private fun handlePassResult(flow: PassFlow, result: PassResult) {
        // Success is handled per flow; any other result closes the screen.
        when (result) {
            is PassResult.SuccessResult -> {
                when (flow) {
                    is PassFlow.LoginFlow -> loadRiderInfo()
                    PassFlow.RegisterFlow -> {
                        ToastManager.getInstance().show(R.drawable.icon_toast_success, "修改密码成功");
                        finish()
                    }
                    // On success this shows a toast, finishes the screen and then logs out through
                    // LoginManager.
                    PassFlow.ForgetPasswordFlow -> {
                        ToastManager.getInstance().show(R.drawable.icon_toast_success, "修改手机号成功");
                        finish()
                        LoginManager.getInstance().logout()
                    }
                    else -> {

                    }
                }

            }
            else -> {
                finish()
            }
        }
    }

    private fun loadRiderInfo() {
        // Cookie setup runs before RiderInfoTask is executed.
        LoginManager.getInstance().initCookies()
        showProgressDialog()
        RequestManager.getInstance()
            .execute(RiderInfoTask())
            .subscribe(object : KnightOnSubscriberListener<RiderInfoModel>() {
                override fun onFinish() {
                    super.onFinish()
                    hideProgressDialog()
                }

                override fun onfailure(t: Throwable) {
                    hideProgressDialog()
                    ToastManager.getInstance().show("PassResult骑士信息加载失败:" + t.message)
                }

                override fun onsuccess(model: MotherModel<RiderInfoModel>?) {
                    hideProgressDialog()
                    // Only errno 0 with non-null data moves on; any other response hides the
                    // dialog and leaves this screen open with no message.
                    if (model != null && model.data != null && model.errno == 0) {
                        RiderManager.getInstance().initRiderInfo(model.data)
                        // ssf_bind_alert must be non-null here, since the !! throws on null.
                        HomeActivity.startWithSsf(this@SFPassActivity, model.data.ssf_bind_alert!!)
                        finish()
                    }
                }

            })
    }

    private fun onWeakPasswordCallback(isWeakPassword: Boolean) {
        // A weak password hides the register button; otherwise it is shown.
        registerButton()?.visibility = if (isWeakPassword) View.GONE else View.VISIBLE
    }

    /**
     * The view is looked up again on every call.
     */
    private fun registerButton() = findViewById<TextView>(ResourceIds.ViewIds.riderRegisterBtn)

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The pass UI consumes the back key while it is showing
        if (keyCode == KeyEvent.KEYCODE_BACK
            && PassUIManager.isActivityShowing()
        ) {
            return true
        } else {
            // All other keys, and back while the pass UI is not showing, get the default handling.
            return super.onKeyDown(keyCode, event)
        }
    }
}
