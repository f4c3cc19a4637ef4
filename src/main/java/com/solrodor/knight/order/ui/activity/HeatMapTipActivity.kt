package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.knight.R

/**
 * 订单热力图说明: what the realtime and the predicted heat maps show; "我知道了" or a tap anywhere
 * closes it with the same fade it opened with.
 */
class HeatMapTipActivity : Activity() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, HeatMapTipActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(60, 60, 60, 60)
        root.setBackgroundColor(0xCC000000.toInt())
        root.addView(text("订单热力图说明", 18f))
        root.addView(text("实时：展示当前10km范围内未分配订单", 14f))
        root.addView(text("预测：展示附近区域预测的订单热度", 14f))
        val ok = text("我知道了", 16f)
        ok.setPadding(0, 60, 0, 0)
        ok.setOnClickListener { finish() }
        root.addView(ok)
        root.setOnClickListener { finish() }
        setContentView(root)
    }

    private fun text(content: String, size: Float): TextView {
        val view = TextView(this)
        view.text = content
        view.textSize = size
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        view.setPadding(0, 20, 0, 0)
        return view
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }
}
