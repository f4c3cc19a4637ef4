/*
 * Holds the items for SlidingTabLayout and creates or restyles the tab views. setItems replaces
 * the list and notifies each registered TabDataSetObserver, which makes the layout repopulate its
 * tabs.
 */
package com.solrodor.knight.widget.sliding

import android.view.View
import android.view.ViewGroup

/**
 * SlidingTabLayout的适配器，用于创建或更新tab
 */
abstract class TabAdapter<T> {
    private var items = mutableListOf<T>()
    val count: Int
        get() {
            return items.size
        }

    private val observable = SlidingTabLayout.TabDataObservable()

    /**
     * 创建一个tab View
     *
     * @param parent   parent
     * @param position position
     * @return View
     */
    abstract fun createTabView(parent: ViewGroup, position: Int): View

    /**
     * 更新指定tab的状态
     *
     * @param tabView tabView
     * @param isSelect 是否选择
     */
    abstract fun updateTabView(tabView: View, position: Int, isSelect: Boolean)

    fun getItem(position: Int): T? {
        val count = count
        // An out-of-range position returns null instead of throwing.
        return if (position in 0 until count) {
            items[position]
        } else null

    }

    fun notifyChanged() {
        observable.notifyChanged()
    }

    /**
     * android.database.Observable throws IllegalStateException when the same observer is
     * registered twice.
     */
    fun registerObserver(tabDataSetObserver: SlidingTabLayout.TabDataSetObserver) {
        observable.registerObserver(tabDataSetObserver)
    }

    fun unregisterObserver(tabDataSetObserver: SlidingTabLayout.TabDataSetObserver) {
        observable.unregisterObserver(tabDataSetObserver)
    }

    /**
     * Null clears the list; observers are notified even when nothing changed.
     */
    fun setItems(list: List<T>?) {
        items.clear()
        if (list != null) {
            items.addAll(list)
        }
        notifyChanged()
    }

}
