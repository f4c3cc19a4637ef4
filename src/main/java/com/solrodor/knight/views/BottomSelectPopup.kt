package com.solrodor.knight.views

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.knight.R
import com.solrodor.knight.base.BasePopupWindow

class BottomSelectPopup<T>(mContext: Context): BasePopupWindow(mContext){
    override val context: Context
    private var parentView : View? = null
    private var manager : LinearLayoutManager? = null
    private var recyclerView : RecyclerView? = null

    private var cancelText : TextView? = null
    private var adapter : BaseListAdapter<T>? = null
    private var bottomLayout : LinearLayout? = null
    init {
        context = mContext
        parentView = View.inflate(context,R.layout.popup_bottmo_select_layout,null)
        // Background taps animate out, like the cancel button.
        parentView!!.setOnClickListener { hideWithAnimation() }

        initViews()
        initWindow()
    }
    private fun initViews(){
        manager = LinearLayoutManager(context)
        recyclerView = parentView!!.findViewById<RecyclerView>(R.id.popup_bottom_select_recycler_view)
        recyclerView!!.setLayoutManager(manager)
        // adapter is still null during construction, so setAdapter attaches it later.
        adapter?.let{recyclerView!!.adapter = it}

        bottomLayout = parentView!!.findViewById<LinearLayout>(R.id.popup_bottom_select_bottom_layout)

        cancelText = parentView!!.findViewById<TextView>(R.id.popup_select_cancle_text)
        cancelText!!.setOnClickListener { hideWithAnimation() }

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
    /**
     * Stores the adapter and attaches it at once if the list exists. Returns this for chaining.
     */
    fun setAdapter(adapter:BaseListAdapter<T>):BottomSelectPopup<*>{
        this.adapter = adapter
        if(recyclerView != null) {
            recyclerView!!.adapter = adapter
        }
        return this
    }

    /**
     * Closes immediately through the base class, skipping the hide animation in the overridden
     * dismiss.
     */
    fun dismissPopup(){
        super.dismiss()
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
