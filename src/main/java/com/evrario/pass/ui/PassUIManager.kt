/*
 * Process-wide entry point holding the current config, flow and result callback for the pass
 * screens. init must run first: it builds the config and initializes PassSessionStore, and until
 * then start returns without doing anything. start records the flow and callback, keeps the host
 * activity weakly, and puts a PassNavigationFragment into the given container. Results are
 * delivered through onResult and, for login flows, notifyLoginCallback. The user id and token are
 * read from PassSessionStore.
 */
package com.evrario.pass.ui

import android.app.Application
import android.support.v7.app.AppCompatActivity
import com.evrario.pass.core.PassSessionStore
import com.evrario.pass.core.net.TaskRunner
import com.evrario.pass.core.model.request.LogoutRequestModel
import com.evrario.pass.core.task.LogoutTask
import com.evrario.pass.ui.util.PreferenceHelper
import java.lang.ref.WeakReference

object PassUIManager {
    lateinit var passUIConfig: PassUIConfig
    lateinit var application: Application
    lateinit var passFlow: PassFlow
    /**
     * Replaced by each start; it stays null until the first start, so an earlier onResult does
     * nothing.
     */
    private var callback: ((PassResult) -> Unit)? = null

    fun init(passConfig: SFPassInitConfig) {
        this.passUIConfig = passConfig.passUIConfigBuilder.build()
        this.application = passUIConfig.application
        PassSessionStore.init(application, passConfig.passUrl, passConfig.platform, passConfig.cuid, passConfig.appId,
                passConfig.channel)
    }

    /**
     * Weak, so a finished activity can be collected; isActivityShowing then returns false.
     */
    private var activityRef: WeakReference<AppCompatActivity>? = null
    fun start(passFlow: PassFlow, activity: AppCompatActivity, callback: (result: PassResult) -> Unit, container: Int) {
        if (!isInitialized()) return
        // Starting a login while both session values are present first runs a logout task, whose
        // completion clears the stored session.
        if (passFlow is PassFlow.LoginFlow && hasLoginInfo())
            logout()
        this.passFlow = passFlow
        this.callback = callback
        this.activityRef = WeakReference<AppCompatActivity>(activity)
        // The fragment's class name is both the replace tag and the back stack name;
        // isActivityShowing finds the fragment by that tag.
        activity.supportFragmentManager.beginTransaction()
                .replace(container, PassNavigationFragment.newInstance(container), PassNavigationFragment::class.java.name)
                .addToBackStack(PassNavigationFragment::class.java.name)
                .commit()
    }

    fun onResult(result: PassResult) {
        callback?.invoke(result)
    }

    /**
     * Null is saved as an empty string, the same value getSavedLoginUserPhone returns when nothing
     * was saved.
     */
    fun saveLoginUserPhone(phone: String?) {
        PreferenceHelper.saveString("login_user_phone", phone ?: "")
    }

    /**
     * Does nothing for non-login flows. Because passFlow is lateinit, calling this before any
     * start throws.
     */
    fun notifyLoginCallback(success:Boolean){
        (passFlow as? PassFlow.LoginFlow)?.callback?.invoke(success)
    }

    /**
     * Returns the navigation fragment's handleBack result, or false when the activity or the
     * fragment is gone.
     */
    fun isActivityShowing(): Boolean {
        val act = activityRef?.get() ?: return false
        val frag = act.supportFragmentManager.findFragmentByTag(PassNavigationFragment::class.java.name) as? PassNavigationFragment
        return frag?.handleBack() ?: false
    }

    /**
     * True only when both the uss and the stoken values are non-empty.
     */
    fun hasLoginInfo() = PassSessionStore.getUssValue().isNotEmpty() && PassSessionStore.getStokenValue().isNotEmpty()

    fun logout(){
        TaskRunner.create(LogoutTask::class.java, LogoutRequestModel()){
            PassSessionStore.clear()
        }
    }

    fun getUserId() = PassSessionStore.getUssValue()
    fun getToken() = PassSessionStore.getStokenValue()
    /**
     * Checks only the two fields init sets; passFlow is not part of the check.
     */
    fun isInitialized() = ::passUIConfig.isInitialized && ::application.isInitialized
    fun getSavedLoginUserPhone():String{
        return PreferenceHelper.getString("login_user_phone", "")
    }
}
