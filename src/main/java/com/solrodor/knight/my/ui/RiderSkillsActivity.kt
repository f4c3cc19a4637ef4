/*
 * Lists the rider's skills from the cached RiderManager model, with one RiderSkillItemView per
 * skill. A title-bar action opens a dialog showing how to get skills. The screen loads no data
 * itself: when no skills are cached, it shows a toast and closes.
 */
package com.solrodor.knight.my.ui

import android.content.Context
import android.content.Intent
import android.view.View
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.my.ui.RiderSkillDialog as WaysOfGetRiderSkillDialog
import kotlinx.android.synthetic.main.activity_rider_skill_list.*

/**
 * 骑士技能列表
 */
class RiderSkillsActivity : BaseTitleActivity<LifecycleCallback>() {

    // lateinit: assigned first thing in initData, before the title click listener that shows the
    // dialog can fire.
    private lateinit var waysOfGetRiderSkillDialog: WaysOfGetRiderSkillDialog

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, RiderSkillsActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId() = R.layout.activity_rider_skill_list

    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {

        waysOfGetRiderSkillDialog = WaysOfGetRiderSkillDialog(this)

        titleView.setTitle("我的技能")
        titleView.setRightText("获取方式")
        titleView.setRightClickListener(View.OnClickListener {
            waysOfGetRiderSkillDialog.show()
        })

        // A null model, a null list and an empty list all end here; returning stops the rows from
        // being built on a closing screen.
        if (RiderManager.instance.riderInfoModel?.rider_skills == null || RiderManager.instance.riderInfoModel?.rider_skills!!.isEmpty()) {
            ToastManager.getInstance().show("骑士技能获取失败")
            finish()
            return
        }

        // Clears any views the container already holds, so only the generated rows appear, in list
        // order.
        riderSkillsContainerLin.removeAllViews()

        RiderManager.instance.riderInfoModel?.rider_skills?.forEach {
            val itemView = RiderSkillItemView(this)
            itemView.setSkillData(it)
            riderSkillsContainerLin.addView(itemView)
        }
    }
}
