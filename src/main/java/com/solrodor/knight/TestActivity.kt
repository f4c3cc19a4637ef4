/*
 * Shows the test layout and puts its order status button view into the ConfirmDelivery slide stage
 * for display.
 */
package com.solrodor.knight

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.solrodor.knight.order.widget.OrderStatusBtnView

class TestActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_test_layout)

        findViewById<OrderStatusBtnView>(R.id.btnView).setStatus(OrderStatusBtnView.SlideStage.ConfirmDelivery)
    }

    companion object TestActivityCompanion {

    }

}
