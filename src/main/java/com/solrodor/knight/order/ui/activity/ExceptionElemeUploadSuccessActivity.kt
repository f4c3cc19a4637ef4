/*
 * Shows the result of a submission: a styled headline, a description line and an optional bottom
 * text, all read from the extras that start writes. Both the button and the back key post
 * ORDERDETAIL_REFRESH on the bus before the screen closes.
 */
package com.solrodor.knight.order.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.view.View
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager

class ExceptionElemeUploadSuccessActivity: BaseActivity<LifecycleCallback>() {
    lateinit var spanned: Spanned
    lateinit var desc: String
    private var showBottom: Boolean = true
    lateinit var mTvMain: TextView
    lateinit var mTvDesc: TextView
    lateinit var mTvBottom: TextView
    lateinit var mTvButton: TextView

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Going back refreshes order detail just like the button does.
        BusMessageManager.getInstance().notify(AppEvent.EventType.ORDERDETAIL_REFRESH)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exception_eleme_upload_success)
        // The spans survive the intent only if they are parcelable. The caller's colour, style and
        // size spans are.
        spanned = intent.getCharSequenceExtra("spanned") as Spanned
        desc = intent.getStringExtra("desc")
        // When the extra is absent, the default is true and the bottom text shows.
        showBottom = intent.getBooleanExtra("showBottom", true)
        mTvMain = findViewById<TextView>(R.id.tv_main)
        mTvDesc = findViewById<TextView>(R.id.tv_desc)
        mTvBottom = findViewById<TextView>(R.id.tv_bottom)
        mTvButton = findViewById<TextView>(R.id.tv_button)
        mTvButton.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                BusMessageManager.getInstance().notify(AppEvent.EventType.ORDERDETAIL_REFRESH)
                finish()
            }
        })

        mTvMain.text = spanned
        mTvDesc.text = desc
        // INVISIBLE keeps the bottom text's space in the layout, so the other views don't shift.
        mTvBottom.visibility = if(showBottom) View.VISIBLE else View.INVISIBLE
    }

    companion object {
        /**
         * showBottom only toggles tv_bottom, and spanned and desc become the main and description
         * texts.
         */
        fun start(activity: Activity, spanned: Spanned, desc: String, showBottom: Boolean){
            val intent = Intent(activity, ExceptionElemeUploadSuccessActivity::class.java)
            intent.putExtra("spanned", spanned)
            intent.putExtra("desc", desc)
            intent.putExtra("showBottom", showBottom)
            activity.startActivity(intent)
        }
    }
}
