package com.solrodor.knight.widget.sliding.listener

/**
 * Description:自定义滑动窗口监听器
 */
interface SlidingListener {
    /**
     * 开始滑动
     * @param position 当前滑动位置
     */
    fun onSlideStart(position: Int)

    /**
     * 滑动结束
     * @param position
     */
    fun onSlideEnd(position: Int)
}
