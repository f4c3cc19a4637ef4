/*
 * Shows a swipeable preview of pictures stored on the device, building one inflated page per
 * PicUrlData in picUrls. instantiateItem inflates each page, adds it to the container and asks the
 * image loader to load data.local, using the listener to show and hide a loading indicator.
 * destroyItem removes the page again. setPicUrls swaps the whole list, and since every item
 * reports POSITION_NONE, the refresh recreates every page. setPrimaryItem records the page view
 * and index the pager treats as primary.
 */
package com.solrodor.knight.order.adapter

import android.content.Context
import android.graphics.Bitmap
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.solrodor.commonui.widget.LoadingProgressView
import com.solrodor.knight.R
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.image.ImageLoaderProvider as ImageLoader
import com.solrodor.image.ImageLoadingListener
import com.solrodor.image.ImageOptions

class PicturePagerAdapter(private val context: Context) : PagerAdapter() {

    /**
     * 当前view
     */
    private var currentView: View? = null
    /**
     * 当前item
     */
    private var currentPosition: Int = 0
    private val picUrls = ArrayList<PicUrlData>()

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    /**
     * instantiateItem returns the page's root view as its key, so a page matches its key only when
     * the two are the same view.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return picUrls.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // item视图
        val view = View.inflate(context, R.layout.item_preview_image_layout, null)
        val previewImage = view.findViewById<ImageView>(R.id.preview_image)
        val loadingView = view.findViewById<LoadingProgressView>(R.id.mLoadingView)

        val data = picUrls[position]
        // 加载本地图片
        ImageLoader.getInstance(context).displayImage(previewImage, "file://${data.local}", ImageOptions.getDefault(),
                object : ImageLoadingListener {
                    override fun onLoadingStarted(imageUri: String?, view: View?) {
                        loadingView.visibility = View.VISIBLE
                        loadingView.setShow(true)
                    }

                    // Completion and failure both hide the indicator, so a failed load never
                    // leaves it showing.
                    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                        loadingView.visibility = View.GONE
                        loadingView.setShow(false)
                    }

                    override fun onLoadingFailed(imageUri: String?, view: View?) {
                        loadingView.visibility = View.GONE
                        loadingView.setShow(false)
                    }
                })

        // 添加view
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val view = `object` as View
        container.removeView(view)
        view.setOnClickListener(null)
    }

    /**
     * currentPosition is updated on every call, but currentView changes only when the key is a
     * View, which instantiateItem always returns.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {

        if (`object` is View) {
            this.currentView = `object`
        }
        this.currentPosition = position
    }

    fun setPicUrls(urls: ArrayList<PicUrlData>) {
        picUrls.clear()
        picUrls.addAll(urls)
        notifyDataSetChanged()
    }
}
