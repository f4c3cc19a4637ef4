/*
 * Feeds a ViewPager one OrderHistoryFragment per MenuBean in the private list and remembers which
 * fragment the pager last made primary. setMenus replaces the list and refreshes the pager.
 * Because every item reports POSITION_NONE, that refresh rebuilds all pages instead of keeping
 * fragments built for the old list.
 */
package com.solrodor.knight.order.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.view.ViewGroup
import com.solrodor.knight.bean.MenuBean
import com.solrodor.knight.order.ui.history.OrderHistoryFragment

class MenuPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    private val menus = mutableListOf<MenuBean>()

    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun getItem(position: Int): Fragment {
        return OrderHistoryFragment.newInstance(menus[position])
    }

    fun setMenus(menu: List<MenuBean>) {
        menus.clear()
        menus.addAll(menu)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return menus.size
    }

    fun getCurrentFragment(): Fragment? {
        return currentFragment
    }

    private var currentFragment: Fragment? = null

    /**
     * currentFragment stays null until the pager first calls this, and setMenus does not reset it,
     * so it can point at a page from the previous list.
     */
    override fun setPrimaryItem(container: ViewGroup, position: Int, obj: Any) {
        super.setPrimaryItem(container, position, obj)
        if (obj is Fragment)
            this.currentFragment = obj
    }
}
