package com.solrodor.knight.arrange.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.R
import com.solrodor.knight.arrange.presenter.AddWorkPresenter
import com.solrodor.knight.arrange.view.AddWorkView
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.net.MotherModel

/**
 * 新增排班: the shop from a scanned `sfickn://arrange` code; confirming adds the shift
 * (rider/addworklist with shop_id and type) and closes with RESULT_OK.
 */
class ArrangeActivity : BaseTitleActivity<AddWorkPresenter>(), AddWorkView {

    companion object {
        fun start(activity: Activity, shopId: String, shopName: String, type: String) {
            val intent = Intent(activity, ArrangeActivity::class.java)
            intent.putExtra("shopid", shopId)
            intent.putExtra("shopname", shopName)
            intent.putExtra("type", type)
            activity.startActivityForResult(intent, 189)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_arrange_layout

    override fun createPresenter(): AddWorkPresenter? = AddWorkPresenter(this, this)

    override fun initData() {
        titleView.setTitle("新增排班")
        findViewById<TextView>(R.id.arrangeShopNameTv).text = intent.getStringExtra("shopname")
        findViewById<TextView>(R.id.arrangeTipTv).text = "确认后将在该门店新增排班"
        findViewById<TextView>(R.id.arrangeSubmitTv).setOnClickListener {
            val params = HashMap<String, String>()
            params["shop_id"] = intent.getStringExtra("shopid") ?: ""
            params["type"] = intent.getStringExtra("type") ?: "1"
            presenter?.addWork(params)
        }
    }

    override fun showAddWorkResult(response: MotherModel<String>) {
        if (response.errno == 0) {
            ToastManager.getInstance().show("排班成功")
            setResult(Activity.RESULT_OK, Intent())
            finish()
        }
    }

    override fun showAddWorkError() {
        ToastManager.getInstance().show("排班失败，请重试")
    }
}
