package com.solrodor.knight.widget.sliding.listener

interface OnTabSelectListener {

    fun onTabSelect(position: Int)

    fun onTabReselect(position: Int)
}
