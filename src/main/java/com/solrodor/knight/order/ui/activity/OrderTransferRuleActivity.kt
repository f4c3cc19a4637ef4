/*
 * Shows the transfer rules layout, opened from the transfer reason screen's title button, and
 * closes itself when mCloseImg is tapped.
 */
package com.solrodor.knight.order.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import kotlinx.android.synthetic.main.activity_order_transfer_rule_layout.*

class OrderTransferRuleActivity : BaseActivity<LifecycleCallback>() {
    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, OrderTransferRuleActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_transfer_rule_layout)
        // The synthetic mCloseImg lookup only works after setContentView, so the listener must be
        // attached after it.
        mCloseImg.setOnClickListener {
            finish()
        }
    }
}
