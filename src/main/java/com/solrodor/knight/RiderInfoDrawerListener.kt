/*
 * Drawer listener that asks RiderManager to refresh rider info each time the drawer finishes
 * opening; sliding, state changes and closing are ignored.
 */
package com.solrodor.knight

import android.support.v4.widget.DrawerLayout
import android.view.View

import com.solrodor.knight.managers.RiderManager

class RiderInfoDrawerListener internal constructor() : DrawerLayout.DrawerListener {

    override fun onDrawerStateChanged(newState: Int) {

    }

    override fun onDrawerOpened(drawerView: View) {
        RiderManager.getInstance().updateRiderInfo()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    override fun onDrawerClosed(drawerView: View) {

    }
}
