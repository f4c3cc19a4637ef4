/*
 * Handles session side effects around login. It stores the user id and token as cookies, tears
 * down polling and location upload on logout, starts core services for a logged-in user, and
 * checks that credentials exist. logout and startCoreServicesAfterLogin drive
 * LocationUploadManager's registration from the login and work state.
 */
package com.solrodor.knight.managers

import android.widget.Toast
import com.solrodor.ghostinmatrix.lib_android_shadow.ServiceLauncher
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.pass.SFPassActivity
import com.solrodor.knight.services.DnsService
import com.evrario.pass.ui.PassUIManager as PassManager

class LoginManager private constructor() {

    /**
     * The holder builds the single instance. instance resolves it lazily on first use, and
     * getInstance exposes it to Java as getInstanceKt.
     */
    object Holder {
        val INSTANCE: LoginManager = LoginManager()
    }

    companion object {
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: LoginManager by lazy { Holder.INSTANCE }
    }

    /**
     * Stores USS (user id) and STOKEN (token) cookies for two hosts, each with path "/". All four
     * cookies are built before any is stored, so a failure while building stores none. Any
     * exception shows a long toast.
     */
    fun initCookies() {
        val uid = PassManager.getUserId()
        val token = PassManager.getToken()
        try {
            val uss = okhttp3.Cookie.Builder().domain(okhttp3.HttpUrl.parse("https://app.example")!!.host()).path("/").name("USS").value(uid).build()
            val stoken = okhttp3.Cookie.Builder().domain(okhttp3.HttpUrl.parse("https://app.example")!!.host()).path("/").name("STOKEN").value(token).build()

            val ussCommit = okhttp3.Cookie.Builder().domain(okhttp3.HttpUrl.parse("https://commit-app.example")!!.host()).path("/").name("USS").value(uid).build()
            val stokenCommit = okhttp3.Cookie.Builder().domain(okhttp3.HttpUrl.parse("https://commit-app.example")!!.host()).path("/").name("STOKEN").value(token).build()


            PersistentCookieStore.getInstance().add(uss)
            PersistentCookieStore.getInstance().add(stoken)
            PersistentCookieStore.getInstance().add(ussCommit)
            PersistentCookieStore.getInstance().add(stokenCommit)
        } catch (e: Exception) {
            Toast.makeText(SFKnightApplication.getContext(), "Cookie is Error", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Clears the pass session and login state, broadcasts LOGOUT, then stops message polling,
     * location upload and aligned polling.
     */
    fun logout() {
        PassManager.logout()
        SFPassActivity.clearLoginState()
        BusMessageManager.getInstance().notify(AppEvent.EventType.LOGOUT)
        //退出停止新消息轮询
        NewMsgManager.getInstance().stopPolling()
        //注销上传定位位置
        LocationUploadManager.instance.unRegisterUploadPosition()

        //停顿轮询
        AlignPollingManager.instance.stopPolling()
    }


    /**
     * 已登录的用户直接启动核心服务
     */
    fun startCoreServicesAfterLogin() {
        ServiceLauncher.startService(DnsService::class.java)
        NewMsgManager.getInstance().startPolling()

        // Without rider info, only the DNS service and message polling start, and location upload
        // is left as it was. Upload is registered only while the work status is WORKING or
        // LITTLEREST; otherwise it is unregistered.
        val w = RiderManager.instance.riderInfoModel ?: return
        if (RiderManager.WORKING == w.work_status || RiderManager.LITTLEREST == w.work_status) {
            LocationUploadManager.instance.registerUploadPosition()
        } else {
            LocationUploadManager.instance.unRegisterUploadPosition()
        }


    }

    fun tokenExist(): Boolean {
        val userId = PassManager.getUserId()
        val token = PassManager.getToken()
        // True only when both the user id and the token are non-null and non-empty.
        return !(userId.isNullOrEmpty() || token.isNullOrEmpty())
    }
}
