/*
 * Shows the rider's personal center: the approval-state banner, acquired skill names, health
 * certificate state, phone number and the 顺手付 binding row, all read from
 * RiderManager.instance.riderInfoModel. initData wires the row clicks, starts a load when no model
 * is cached, and registers a listener whose update callback re-runs initLayout. onResume also
 * re-runs initLayout, and onDestroy unregisters the listener. Tapping an unbound 顺手付 row calls
 * showAddWorkError, which fetches a bind URL and opens ShunShouFuActivity. When that screen
 * returns data under its request code, onActivityResult shows a one-button confirmation dialog.
 */
package com.solrodor.knight.my.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.ShunShouFuActivity
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.ext.ApproveStatus
import com.solrodor.knight.ext.RiderStatusMapper
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.RiderInfoModel
import com.solrodor.knight.models.ShunShouFunModel
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.pass.SFPassActivity
import com.solrodor.knight.rxservices.GetSSFBindurlTask
import com.solrodor.knight.util.StatUtils
import com.solrodor.util.DensityUtils
import kotlinx.android.synthetic.main.activity_rider_info.*
import java.text.SimpleDateFormat
import java.util.Date

/**
 * 个人中心
 */
class RiderInfoActivity : BaseTitleActivity<LifecycleCallback>() {

    /**
     * Starts the screen with no extras, so everything it displays comes from RiderManager's shared
     * model.
     */
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, RiderInfoActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Added in initData and removed in onDestroy; only update notifications redraw the screen.
     */
    private val riderInfoListener = object : RiderManager.RiderInfoChangeListener {
        override fun onRiderInfoChange(data: RiderInfoModel) {
        }

        override fun onRiderInfoUpdate(data: RiderInfoModel) {
            initLayout()
        }
    }

    /**
     * Formats approval-submit times as month, day, hour and minute, using the device's default
     * locale and time zone.
     */
    private val dateFormat = SimpleDateFormat("MM月dd日 HH:mm")

    override fun getLayoutId() = R.layout.activity_rider_info

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    /**
     * The cached model may still be null here; loadRiderInfo is then triggered, and the screen is
     * filled later through onRiderInfoUpdate or the next onResume.
     */
    override fun initData() {
        titleView.setTitle("个人中心")
        if (RiderManager.instance.riderInfoModel == null) {
            RiderManager.instance.loadRiderInfo()
        }

        rlSkillLayout.setOnClickListener {
            //进入技能
            RiderSkillsActivity.start(this@RiderInfoActivity)

        }
        //健康证管理
        rlHealthLayout.setOnClickListener {
            //是否有健康证需分情况跳转
            val riderInfoModel = RiderManager.instance.riderInfoModel
            // A missing model counts as having no certificate, so the user lands on the edit
            // screen.
            if (riderInfoModel != null && riderInfoModel.getHealth_card_status()) {
                //有专门的页面呈现
                RiderHealthCertificateDetailActivity.start(this@RiderInfoActivity)
            } else {
                RiderHealthCertificateEditActivity.start(this@RiderInfoActivity)
            }
        }
        rlFixPwd.setOnClickListener { v ->
            StatUtils.recordEvent(v?.context, "settingpg.passwordbtn click")
            // 1003 and 1004 are passed through to SFPassActivity; this activity's onActivityResult
            // does not branch on either code.
            SFPassActivity.start(this, 1003)
        }
        rlMobileLayout.setOnClickListener { v ->
            StatUtils.recordEvent(v?.context, "settingpg.rephonebtn click")
            SFPassActivity.start(this, 1004)
        }
        RiderManager.instance.addListener(riderInfoListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results under ShunShouFuActivity's request code that carry non-null data show the
        // dialog; resultCode is not examined.
        if (requestCode == ShunShouFuActivity.REQUEST_CODE && data != null) {
            // Skips the dialog while the activity is finishing, because a dialog cannot be shown
            // on a closing window.
            if (!isFinishing) {
                DialogHelper.showSingleButtonDialog(this,
                        "您已成功绑定，各项收支及提现请在顺手付APP查看",
                        "我知道了",
                        0, DismissClickListener).show()
            }
        }
    }

    override fun onDestroy() {
        RiderManager.instance.removeListener(riderInfoListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every return to the foreground, so model changes made while another screen
        // was on top are shown.
        initLayout()
    }

    /**
     * Runs on every resume and every model update, setting view state from the current model
     * snapshot.
     */
    private fun initLayout() {
        val riderinfo = RiderManager.instance.riderInfoModel

        if (riderinfo != null) {
            val tvStateDesc = findViewById<TextView>(R.id.tvStateDesc)
            // This is made visible up front because a Checking state with no submit time leaves
            // the label INVISIBLE, and the Rejected branch would otherwise keep it hidden.
            tvStateDesc.visibility = View.VISIBLE
            when (RiderStatusMapper.toApproveStatus(riderinfo)) {
                //骑手账号状态
                ApproveStatus.Checking -> {
                    findViewById<LinearLayout>(R.id.llRiderState).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tvState).text = "骑士账号审核中"
                    findViewById<LinearLayout>(R.id.llRiderState).setBackgroundResource(R.drawable.shape_rider_checking_bg)
                    // commit_approve_time is in seconds and is scaled to milliseconds for Date;
                    // for example, 60 becomes 60000 ms. Zero or a negative value means no time, so
                    // the label is hidden but keeps its space.
                    if (riderinfo.commit_approve_time > 0) {
                        findViewById<TextView>(R.id.tvStateDesc).text = "提交审核时间：${dateFormat.format(Date((riderinfo.commit_approve_time * 1000)))}"
                    } else {
                        findViewById<TextView>(R.id.tvStateDesc).text = "提交审核时间："
                        findViewById<TextView>(R.id.tvStateDesc).visibility = View.INVISIBLE
                    }

                }
                ApproveStatus.Passed -> {
                    findViewById<LinearLayout>(R.id.llRiderState).visibility = View.GONE

                }
                ApproveStatus.Rejected -> {
                    findViewById<LinearLayout>(R.id.llRiderState).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llRiderState).setBackgroundResource(R.drawable.shape_rider_refused_bg)
                    findViewById<TextView>(R.id.tvState).text = "骑士账号审核不通过"
                    findViewById<TextView>(R.id.tvStateDesc).text = "原因：${riderinfo.approve_fail_reason}"

                }
                else -> {

                }
            }


        } else {
            // With no model yet, the banner stays hidden until a later redraw.
            findViewById<LinearLayout>(R.id.llRiderState).visibility = View.GONE
        }

        // 技能
        var skillText = ""
        // Collects only acquired skills, slash-separated. For skills A (acquired), B (not
        // acquired) and C (acquired), the loop yields "A/C/" and the trim below gives "A/C". No
        // model, or no acquired skill, leaves the text empty.
        if (riderinfo?.rider_skills != null) {
            riderinfo.rider_skills?.forEach {
                if (it.getStatus()) {
                    skillText += "${it.name}/"
                }
            }
        }
        // Drops the trailing slash; the guard avoids calling substring(0, -1) on an empty string.
        if (skillText.isNotEmpty()) {
            skillText = skillText.substring(0, skillText.length - 1)
        }
        findViewById<TextView>(R.id.tvSkills).text = skillText
        //顺手付入口
        findViewById<LinearLayout>(R.id.llSSFLayout).setOnClickListener(object : View.OnClickListener {
            // Uses the riderinfo captured when this listener was set. Because initLayout
            // reinstalls the listener on every redraw, it reflects the latest snapshot. A null
            // model, or an is_ssf_binded value other than "0" or "1", makes the tap do nothing.
            override fun onClick(v: View?) {
                if (null != riderinfo) {
                    if ("0" == riderinfo!!.is_ssf_binded) {
                        StatUtils.recordEvent(v?.context, "settingpg.yes.shunshoufu click")
                        showAddWorkError()
                    } else if ("1" == riderinfo!!.is_ssf_binded) {
                        StatUtils.recordEvent(v?.context, "settingpg.no.shunshoufu click")
                        ToastManager.getInstance().show("已绑定顺手付，无需再次绑定", Gravity.CENTER)
                    }
                }
            }

        })
        // A bound row is 70dp tall, leaving room for the login-name line, and an unbound row is
        // 60dp. Any other is_ssf_binded value keeps the current height and labels.
        if (riderinfo != null) {
            //是否绑定顺手付
            val layoutParams = findViewById<LinearLayout>(R.id.llSSFLayout).layoutParams
            val ssfInfo = findViewById<TextView>(R.id.tvSSFInfo)
            if ("1" == riderinfo.is_ssf_binded) {
                layoutParams.height = DensityUtils.dp2px(this, 70f)
                findViewById<TextView>(R.id.tvSSFStatus).text = "已绑定"
                findViewById<TextView>(R.id.tvSSFStatus).setTextColor(resources.getColor(R.color.color_333333))
                findViewById<TextView>(R.id.tvSSFStatus).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                if (!TextUtils.isEmpty(riderinfo.ssf_login_name)) {
                    ssfInfo.visibility = View.VISIBLE
                    ssfInfo.text = "顺手付登录名：" + riderinfo.ssf_login_name
                } else {
                    ssfInfo.visibility = View.GONE
                }
            } else if ("0" == riderinfo.is_ssf_binded) {
                layoutParams.height = DensityUtils.dp2px(this, 60f)
                findViewById<TextView>(R.id.tvSSFStatus).text = "立即绑定"
                findViewById<TextView>(R.id.tvSSFStatus).setTextColor(resources.getColor(R.color.color_F94C09))
                findViewById<TextView>(R.id.tvSSFStatus).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_right, 0)
                ssfInfo.visibility = View.GONE
            }
            // Reassigning layoutParams makes the new height take effect; mutating the object alone
            // does not request a new layout.
            findViewById<LinearLayout>(R.id.llSSFLayout).layoutParams = layoutParams

            //健康证
            if (riderinfo.getHealth_card_status()) {
                tvHealthState.setTextColor(resources.getColor(R.color.color_999999))
                tvHealthState.text = "已上传"
            } else {
                tvHealthState.setTextColor(resources.getColor(R.color.color_F94C09))
                tvHealthState.text = "立即上传"
            }
            tvMobileNum.text = riderinfo.rider_phone
        }
    }

    /**
     * Fetches the 顺手付 bind URL and opens it in ShunShouFuActivity. Nothing opens unless errno is
     * 0, data is present and bind_url is non-empty.
     */
    private fun showAddWorkError() {
        RequestManager.getInstance().request(GetSSFBindurlTask())
                .setListener(object : KnightOnSubscriberListener<ShunShouFunModel>(this@RiderInfoActivity) {
                    override fun onsuccess(shunShouFunMotherModel: MotherModel<ShunShouFunModel>?) {
                        if (shunShouFunMotherModel?.data != null && shunShouFunMotherModel.errno == 0) {
                            if (!TextUtils.isEmpty(shunShouFunMotherModel.data.bind_url)) {
                                ShunShouFuActivity.start(this@RiderInfoActivity, shunShouFunMotherModel.data.bind_url)
                            }
                        }
                    }

                    override fun onfailure(t: Throwable) {

                    }
                })

    }

    /**
     * Holds no state, so one shared instance serves the dialog and only dismisses it.
     */
    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
