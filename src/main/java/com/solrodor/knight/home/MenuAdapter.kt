/*
 * Shows MenuItem entries as tiles in a RecyclerView. setItems replaces the list. Each new holder
 * sizes its view and sets a click listener, and binding writes the icon, the title and the item
 * itself into the view's tag. A click reads that tag back and passes the item to its own
 * clickBlock.
 */
package com.solrodor.knight.home

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.util.DisplayUtils

class MenuAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = arrayListOf<MenuItem>()

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        return createItemHolder(parent!!, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        // The cast relies on createItemHolder being the only source of holders; viewType is never
        // used to make any other kind.
        bindItem(holder as ItemViewHolder, position)
    }

    /**
     * The entries are copied into the adapter's own list, so later changes to the passed list are
     * not shown until setItems is called again.
     */
    fun setItems(value: ArrayList<MenuItem>) {
        items.clear()
        items.addAll(value)
        notifyDataSetChanged()
    }

    fun createItemHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_item_view_menu_bottom_sheet, parent, false)
        return ItemViewHolder(v)
    }

    fun bindItem(holder: ItemViewHolder, position: Int) {
        holder.view.findViewById<ImageView>(R.id.menuBottomSheetItemIconIv).setImageResource(items[position].iconRes)
        val tvTitle = holder.view.findViewById<TextView>(R.id.menuBottomSheetItemTextTv)
        tvTitle.text = items[position].title
        // The tag is what performItemClick reads, so a recycled view always reports the item it
        // was last bound to.
        holder.view.tag = items[position]
    }

    inner class ItemViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        init {
            // Each tile takes a third of 0.8 of the screen width. For a width of 1080 that is 288,
            // giving a height of 288*16/21, which truncates to 219.
            val width = DisplayUtils.getScreenWidth(view.context) * 0.8 / 3
            val height = (width * 16 / 21).toInt()
            view.layoutParams.height = height
            view.setOnClickListener { performItemClick(it) }
        }
    }

    private fun performItemClick(view: View) {
        // A view whose tag is not a MenuItem, such as one clicked before any bind, is ignored.
        if (view.tag is MenuItem) {
            val item = view.tag as MenuItem
            item.clickBlock.invoke(item)
        }
    }

}
