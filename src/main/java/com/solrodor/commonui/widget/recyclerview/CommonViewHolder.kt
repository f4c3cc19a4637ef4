/*
 * Wraps an item view for RecyclerView and remembers each child looked up by id in a sparse array,
 * so later findView calls for the same id skip findViewById. The companion either inflates a
 * layout without attaching it to the parent or wraps an existing view.
 */
package com.solrodor.commonui.widget.recyclerview

import android.content.Context
import android.support.v4.util.SparseArrayCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class CommonViewHolder
    /**
     * 需要传入View，建议 item外面嵌套一层布局
     */
    (itemView: View?) : RecyclerView.ViewHolder(itemView) {

    private val viewCache = SparseArrayCompat<View>()
    var tag: String = ""

    private val rootView: View? = itemView

    fun <T : View> findView(id: Int): T {
        var view: View? = viewCache.get(id)
        // A lookup that found nothing stores null, so a missing id is searched again on every
        // call.
        if (view == null) {
            view = rootView?.findViewById(id)
            viewCache.put(id, view)
        }
        return view as T
    }

    fun getView(id: Int): View = findView(id)

    companion object Factory {

        fun createFromLayout(context: Context, layoutId: Int, parent: ViewGroup?): CommonViewHolder {
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)
            return CommonViewHolder(view)
        }

        fun wrapView(view: View?): CommonViewHolder {
            return CommonViewHolder(view)
        }
    }

}
