package com.solrodor.knight.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow

class AwardPopup(mContext: Context): BasePopupWindow(mContext){
    override val context: Context
    private var parentView : View
    private lateinit var manager : LinearLayoutManager
    private lateinit var recyclerView : RecyclerView
    private lateinit var bottomLayout : LinearLayout
    init {
        context = mContext
        parentView = View.inflate(context,R.layout.popup_award_layout,null)
        // A tap anywhere on the root view goes through the overridden dismiss, so it animates out.
        parentView.setOnClickListener { dismiss() }

        initViews()
        initWindow()
    }
    private fun initViews(){
        manager = LinearLayoutManager(context)
        recyclerView = parentView.findViewById<RecyclerView>(R.id.popup_recycler_view)
        recyclerView!!.setLayoutManager(manager)
        bottomLayout = parentView.findViewById<LinearLayout>(R.id.popup_bottom_layout)
        // The popup shows this inflated root as its content.
        contentView = parentView

    }

    private fun initWindow(){
        isOutsideTouchable = true
        isFocusable = true
        // Non-null background so outside touches reach the popup and close it.
        setBackgroundDrawable(BitmapDrawable())
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // Lets the full-screen window extend past the screen edges.
        isClippingEnabled = false
    }

    private fun hideWithAnimation(){
        fadeOutAndDismiss(parentView)
        slideOut(bottomLayout)
    }


    fun setListHeight(height:Int):AwardPopup{
        // Assumes the list sits inside a LinearLayout, otherwise the cast throws
        // ClassCastException.
        val params = recyclerView.getLayoutParams() as LinearLayout.LayoutParams
        params.height = height
        recyclerView.layoutParams = params
        return this
    }

    fun <T> setAdapter(adapter:BaseListAdapter<T>):AwardPopup{
        recyclerView.adapter = adapter
        return this
    }

    /**
     * Overridden so every dismissal, including outside touches, runs the hide animation.
     */
    override fun dismiss() {
        hideWithAnimation()
    }
    /**
     * The window is shown first so the background and content animations run on an attached view.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        fadeIn(parentView)
        slideIn(bottomLayout)
    }
}
