/*
 * Builds the settings screen: a voice-interaction switch, about, logout and update-check rows. The
 * switch row is shown only when RiderManager reports ASR open; otherwise the row is hidden and
 * "useASR" is forced to false, so NewBellringService stays in TRADITION mode. Clicks on cbView
 * drive the checkbox, and the checkbox's change listener checks the permission, starts listening
 * and persists the flag. hasPermission combines the runtime permission with the app-op state.
 */
package com.solrodor.knight.setting

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.AppOpsManagerCompat
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.RelativeLayout
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.managers.EngineCore
import com.solrodor.knight.managers.LoginManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.managers.SfASR
import com.solrodor.knight.managers.UpgradeManager
import com.solrodor.knight.util.StatUtils
import com.solrodor.util.PreferenceStore

class SettingActivity : BaseTitleActivity<LifecycleCallback>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_setting
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun initData() {
        titleView.setTitleText("设置")
        titleView.setLeftTextBg(R.drawable.icon_back)

       if(RiderManager.getInstance().isOpenASR()){
           findViewById<RelativeLayout>(ResourceIds.ViewIds.rlAsrSwitch).setVisibility(View.VISIBLE)
           // Clicks on the surrounding view drive the checkbox. Turning the switch on needs
           // confirmation in a dialog, while turning it off takes effect at once; both paths go
           // through setChecked, which fires the listener below.
           findViewById<View>(ResourceIds.ViewIds.cbView).setOnClickListener {
               if(!findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).isChecked()){
                   DialogHelper.showDualButtonDialog(this, "是否确认开启语音交互功能，开启后将开启语音监听", "确定",R.color.color_E7091D, "取消", DialogInterface.OnClickListener { dialog, _ ->
                       dialog.dismiss()
                       StatUtils.recordEvent(this,"settingpg.voiceassistantopen click")
                       findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).setChecked(true)
                   }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                           .show()
               }else{
                   StatUtils.recordEvent(this,"settingpg.voiceassistantclose click")
                   findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).setChecked(false)
               }
           }
            // The stored state is applied before the change listener is registered, so loading the
            // screen does not trigger a permission check or a preference write.
            findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).setChecked(PreferenceStore(SFKnightApplication.getContext(), "knight").getBoolean("useASR" , false))

           findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).setOnCheckedChangeListener { _, isChecked ->


                    if(isChecked){
                     // With permission, listening starts and true is stored. Without it, the user
                     // is told to grant trust in system settings, and the box is unchecked again.
                     if(  hasPermission(Manifest.permission.RECORD_AUDIO)){
                         startListening()
                         PreferenceStore(SFKnightApplication.getContext(), "knight").putBoolean("useASR" , true)
                     }else{
                         ToastManager.getInstance().show("请到系统权限管理设置信任该应用")
                         // This nested setChecked(false) fires the same listener again with
                         // isChecked false, which also writes false.
                         findViewById<CheckBox>(ResourceIds.ViewIds.cbSwitch).setChecked(false)
                         PreferenceStore(SFKnightApplication.getContext(), "knight").putBoolean("useASR" , false)
                     }

                    }else{
                        PreferenceStore(SFKnightApplication.getContext(), "knight").putBoolean("useASR" , false)
                    }
               Log.e("share", ""+PreferenceStore(SFKnightApplication.getContext(), "knight").getBoolean("useASR" ))

            }

        }else{

           // When ASR is not open, the stored flag is cleared, so a value saved earlier cannot
           // keep the bell service in ASR mode.
           findViewById<RelativeLayout>(ResourceIds.ViewIds.rlAsrSwitch).setVisibility(View.GONE)

           PreferenceStore(SFKnightApplication.getContext(), "knight").putBoolean("useASR" , false)
       }
        // 关于我们
        findViewById<RelativeLayout>(ResourceIds.ViewIds.rlAboutus).setOnClickListener { v ->
            StatUtils.recordEvent(v.context, "settingpg.aboutus click")
            AboutusActivity.start(this)
        }

        // 退出登录
        findViewById<RelativeLayout>(ResourceIds.ViewIds.rlLogout).setOnClickListener { v ->
            StatUtils.recordEvent(v.context, "settingpg.out click")
            // Logout runs only after the dialog's confirm button is pressed.
            DialogHelper.showDualButtonDialog(this, "退出当前账号？", "确定",R.color.color_e7091d, "取消", DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                LoginManager.getInstance().logout()
            }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .show()
        }

        // 检查更新
        findViewById<RelativeLayout>(ResourceIds.ViewIds.rlCheckUpdate).setOnClickListener { v ->
            StatUtils.recordEvent(v.context, "settingpg.updatebtn click")
            // The update check is started by the user from this screen, with true passed along
            // with the activity.
            UpgradeManager.getInstance().activeCheckUpdate(this, true)
        }
    }


    /**
     * 判断是否有某项权限
     *
     * @param string_permission 权限
     * @return true 有权限 false 没有权限
     */
    private fun hasPermission(string_permission: String): Boolean {
        val flag = true
        val context: Context = this
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, string_permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
        val op = AppOpsManagerCompat.permissionToOp(string_permission)
        if (!TextUtils.isEmpty(op)) {
            if (AppOpsManagerCompat.MODE_ALLOWED != AppOpsManagerCompat.noteProxyOp(context, op!!, getPackageName())) {
                return false
            }
        }
        return flag
    }

    /**
     * Called only from the switch listener, after hasPermission(RECORD_AUDIO) succeeds. It builds
     * an SfASR around an EngineCore with empty strings, a wait limit of 1 and a null result
     * listener, then starts listening.
     */
    private fun startListening(){


        val mRing= EngineCore("", null, "", null);

        val asr = SfASR.ASRBuilder
                .engineCore(mRing)
                .waitTimeLimit(1)
                .resultListener(null)
                .build(this)

        asr.startListen()



    }

    companion object {

        fun start(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }
}
