/*
 * Shows a swipeable full-screen preview of a list of pictures. The companion start() parks the
 * list and the start index in static fields, then launches the activity with an intent that
 * carries no extras. onCreate copies those pictures into a PicturePagerAdapter, attaches it to the
 * ViewPager and keeps a "current/total" counter text up to date through onPageSelected. The back
 * image is moved below the status bar on API 19 and above, and tapping it finishes the screen.
 */
package com.solrodor.knight.order.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.order.adapter.PicturePagerAdapter
import com.solrodor.knight.util.StatusBarUtils
import com.solrodor.multishootcamera.model.PicUrlData

class PreviewImageActivity : BaseActivity<LifecycleCallback>(), ViewPager.OnPageChangeListener {

    private lateinit var mAdapter: PicturePagerAdapter

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        // Positions are zero-based, so selecting the third of five pages shows "3/5".
        findViewById<TextView>(ResourceIds.ViewIds.countText).text = "${position + 1}/${mAdapter.count}"
    }

    private fun initAdapter() {
        mAdapter = PicturePagerAdapter(this)
        if (pendingPics != null) {
            // Copies the parked list into a fresh ArrayList so the adapter keeps its own list
            // object instead of the caller's.
            val picUrls = arrayListOf<PicUrlData>()
            picUrls.addAll(pendingPics!!)
            mAdapter.setPicUrls(picUrls)
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_image_layout)
        initAdapter()
        val pager: ViewPager = findViewById(ResourceIds.ViewIds.mViewPager)
        pager.addOnPageChangeListener(this)
        pager.adapter = mAdapter
        // Set after the adapter is attached, so the pager already has pages to move to.
        pager.currentItem = startPosition
        // Filled in here because onPageSelected is not called when the start position is already
        // the current item, for example 0; with four pictures this shows "1/4".
        findViewById<TextView>(ResourceIds.ViewIds.countText).text = "${startPosition + 1}/${mAdapter.count}"
        val backImg = findViewById<ImageView>(ResourceIds.ViewIds.mBackImg)
        val layoutParams: RelativeLayout.LayoutParams = backImg.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = if (Build.VERSION.SDK_INT >= 19) StatusBarUtils.getStatusBarHeight(this) else 0
        backImg.layoutParams = layoutParams
        backImg.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    /**
     * This screen uses no presenter, so the proxy is null.
     */
    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the handed-over pictures once the screen is finished, not when it is recreated.
        if (isFinishing) {
            pendingPics = null
        }
    }

    companion object {
        // Handed over by start() and cleared again in onDestroy()
        private var pendingPics: List<PicUrlData>? = null
        /**
         * Only start() overwrites this value; onDestroy() clears pendingPics but not this index.
         */
        private var startPosition = 0

        fun start(context: Context, pics: List<PicUrlData>, position: Int) {
            pendingPics = pics
            startPosition = position
            context.startActivity(Intent(context, PreviewImageActivity::class.java))
        }
    }
}
