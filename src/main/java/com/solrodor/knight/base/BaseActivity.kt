/*
 * Gives every screen a shared lifecycle frame. The presenter from createPresenterProxy is built in
 * onCreate and then gets the onPause, onResume, onStop and onDestroy calls. A LOGOUT AppEvent
 * finishes the screen. Each onResume shows a CheckDialog while the network is unavailable, and
 * reruns its checks once the network is back. One loading dialog per activity is created lazily
 * and shown or hidden on the UI thread through several alias methods. onDestroy unregisters from
 * the bus, tears down the presenter and both dialogs, and cancels requests under the class name.
 */
package com.solrodor.knight.base

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.MotionEvent
import com.baidu.crabsdk.CrabSDK
import com.baidu.mobstat.StatService
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.util.LocationUtils
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.util.NetworkUtils
import com.solrodor.knight.util.settings.SettingsNavigator
import com.solrodor.knight.widget.CheckDialog
import com.solrodor.knight.widget.CheckDialog.CheckAction
import org.greenrobot.eventbus.Subscribe

abstract class BaseActivity<T : LifecycleCallback> : AppCompatActivity() {

    /**
     * Assigned once in onCreate. It stays null before that or when neither factory is overridden,
     * which is why every lifecycle call on it uses a safe call.
     */
    protected var presenter: T? = null
        private set

    /**
     * Created on the first showProgressDialog and then reused. hideProgressDialog only dismisses
     * it, so the next show brings back the same instance.
     */
    private var progressDialog: Dialog? = null

    /**
     * Built on the first resume without network and kept for the activity's life, so later resumes
     * show or recheck this same instance.
     */
    private var checkDialog: CheckDialog? = null

    // Consumes key events unless the check dialog has passed all of its checks.
    private class DialogKeyBlocker private constructor() : DialogInterface.OnKeyListener {
        companion object {
            /**
             * Holds no state, so a single shared instance serves every CheckDialog.
             */
            val instance = DialogKeyBlocker()
        }

        override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            // A dialog that is not a CheckDialog also gets true, so all of its keys are consumed
            // as well.
            return !(dialog is CheckDialog && dialog.isAllChecked())
        }
    }

    @Subscribe
    open fun OnEvent(event: AppEvent?) {
        // A null event or an event with a null type is ignored. Of the event types, only LOGOUT
        // does anything.
        if (event?.type == null) {
            return
        }
        when (event.type) {
            AppEvent.EventType.LOGOUT -> finish()
            else -> {}
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // If recording or dispatch throws, the touch is reported as unhandled (false) and the
        // exception does not propagate.
        try {
            CrabSDK.urlRecordEvent(ev, this)
            CrabSDK.behaviorRecordEvent(ev, this)
            return super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            return false
        }
    }

    override fun finish() {
        super.finish()
    }

    open fun isStatusBarTranslucent(): Boolean = true

    open fun shouldShowLoading(): Boolean {
        return true
    }

    // Subclasses override one of the two; the other form delegates to it.
    protected open fun createPresenterProxy(): T? = createPresenter()
    protected open fun createPresenter(): T? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isStatusBarTranslucent()) StatusBarUtils.setStatusBarTranslucent(this)
        StatusBarUtils.setStatusBarDarkMode(this)
        // Runs after super.onCreate and the status bar setup. Subclass code that runs after
        // calling super.onCreate already sees the presenter.
        presenter = createPresenterProxy()
        if (shouldShowLoading()) {
            BusMessageManager.getInstance().registerObserver(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        BusMessageManager.getInstance().unRegisterObserver(this)
        presenter?.onDestroy()
        checkDialog?.dismiss()
        hideProgressDialog()
        // className is the runtime class name, so every instance of the same subclass passes the
        // same key.
        RequestManager.getInstance().cancelRequests(this.className)
    }

    override fun onPause() {
        super.onPause()
        CrabSDK.onPause(this)
        StatService.onPause(this)
        presenter?.onPause()
    }

    override fun onResume() {
        super.onResume()
        CrabSDK.onResume(this)
        StatService.onResume(this)
        // Offline, the dialog is shown, and it is built only the first time. Online, an existing
        // dialog reruns its checks through startCheck, and if no dialog exists nothing happens.
        if (!NetworkUtils.isAvailable(this)) {
            if (checkDialog == null) {
                checkDialog = CheckDialog.Builder(this).setAction { dialog, action ->
                    when (action) {
                        // GpsOpen opens location settings when location is off and general
                        // settings otherwise. Retry reruns the checks. StartWork is the only
                        // action that dismisses the dialog.
                        CheckAction.NoticeOpen, CheckAction.NetworkOpen -> SettingsNavigator.openSettings(this@BaseActivity)
                        CheckAction.GpsOpen -> {
                            if (!LocationUtils.isLocationEnabled(this@BaseActivity)) {
                                LocationUtils.openLocationSettings(this@BaseActivity)
                            } else {
                                SettingsNavigator.openSettings(this@BaseActivity)
                            }
                        }
                        CheckAction.Retry -> dialog.startCheck()
                        CheckAction.StartWork -> dialog.dismiss()
                        else -> Unit
                    }
                }.build()
                // Without this listener the back key could close the dialog before its checks
                // pass.
                checkDialog?.setOnKeyListener(DialogKeyBlocker.instance)
            }
            checkDialog?.show()
        } else {
            checkDialog?.startCheck()
        }
        presenter?.onResume()
    }

    override fun onStart() {
        super.onStart()
        CrabSDK.doActivityStart(this)
    }

    override fun onStop() {
        super.onStop()
        CrabSDK.doActivityStop(this)
        presenter?.onStop()
    }

    protected val className: String
        get() = javaClass.name

    fun showProgressDialog() {
        try {
            if (!isFinishing) {
                // Posting to the UI thread lets this be called from any thread. isFinishing is
                // checked again inside because the activity may start finishing before the block
                // runs.
                runOnUiThread {
                    if (progressDialog == null) {
                        progressDialog = DialogHelper.showLoadingDialog(this@BaseActivity)
                        // Being cancelable, the dialog can also be closed by the back key without
                        // hideProgressDialog being called.
                        progressDialog!!.setCancelable(true)
                    }
                    if (progressDialog != null && !isFinishing) {
                        progressDialog?.show()
                    }
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    // Other names the screens use for the same loading dialog.
    fun showLoading() = showProgressDialog()
    fun showLoadingDialog() = showProgressDialog()
    fun hideLoading() = hideProgressDialog()
    fun dismissLoadingDialog() = hideProgressDialog()
    fun dismissLoading() = hideProgressDialog()

    /**
     * Dismisses on the UI thread, and does nothing if no dialog was ever created.
     */
    fun hideProgressDialog() {
        runOnUiThread {
            if (progressDialog != null) {
                progressDialog?.dismiss()
            }
        }
    }

    override fun startActivity(intent: Intent) {
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
    }
}
