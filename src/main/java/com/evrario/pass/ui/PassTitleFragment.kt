/*
 * Builds fragments inside a shared title layout. onCreateView is final, so every subclass keeps
 * this order: inflate the layout, bind the title bar and wire its back button to popFragment, call
 * onTitleBarReady, and only then add the view from createContentView into contentFl. Because of
 * this order, onTitleBarReady runs before the subclass content view exists.
 */
package com.evrario.pass.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.evrario.pass.ui.view.PassTitleBar

abstract class PassTitleFragment : BaseFragment() {

    protected lateinit var mRootView: View
    protected lateinit var mTitleView: PassTitleBar

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.lib_pass_fragment_pass_base_title, container, false)
        val contentView = mRootView.findViewById<FrameLayout>(R.id.contentFl)
        initTitleBar()
        // The content is inflated against the outer container, not contentFl, and is then added to
        // contentFl.
        contentView.addView(createContentView(inflater, container, savedInstanceState))
        return mRootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initTitleBar() {
        mTitleView = mRootView.findViewById(R.id.titleView)
        mTitleView.apply {
            setLeftDrawable(R.drawable.lib_pass_navbar_icon_back)
            setLeftOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    popFragment()
                }
            })
        }

        onTitleBarReady(mTitleView)
    }

    /**
     * Empty by default; it is called on each view creation with the back button already wired.
     */
    protected open fun onTitleBarReady(titleView: PassTitleBar) {

    }

}
