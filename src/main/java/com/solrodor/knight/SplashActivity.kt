/*
 * Entry screen that routes by login state. With a stored token it waits 500 ms, opens the home
 * screen on the main thread and finishes. Without a token it opens the login screen and finishes
 * at once. If the launch intent has FLAG_ACTIVITY_BROUGHT_TO_FRONT set, the task already existed,
 * so the splash just closes and the existing screen shows. Touch events and lifecycle steps are
 * reported to CrabSDK.
 */
package com.solrodor.knight

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import com.baidu.crabsdk.CrabSDK
import com.solrodor.knight.managers.LoginManager
import com.solrodor.knight.pass.SFPassActivity
import java.util.concurrent.TimeUnit
import rx.android.schedulers.AndroidSchedulers
import rx.Observable
import rx.functions.Action1
import rx.Subscription

class SplashActivity : Activity() {

    /**
     * Kept so that onDestroy can cancel the pending timer and home is not opened after the splash
     * is gone.
     */
    private var subscription: Subscription? = null

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        CrabSDK.urlRecordEvent(ev, this);
        CrabSDK.behaviorRecordEvent(ev, this);
        return super.dispatchTouchEvent(ev)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        if (0 != intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) {
            finish()
            return
        }
        if (LoginManager.getInstance().tokenExist()) {
            subscription = Observable.timer(500L, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1<Long> {
                        HomeActivity.start(this)
                        finish()
                    })
        } else {
            SFPassActivity.launcher()
            finish()
        }
    }

    override fun onDestroy() {
        subscription?.unsubscribe()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        CrabSDK.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        CrabSDK.onResume(this)
    }

    override fun onStart() {
        super.onStart()
        CrabSDK.doActivityStart(this)
    }

    override fun onStop() {
        super.onStop()
        CrabSDK.doActivityStop(this)
    }
}
