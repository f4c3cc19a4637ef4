/*
 * Keeps one shared helper that passes an activity result to a single registered listener and then
 * forgets it, so each listener handles at most one result.
 */
package com.solrodor.knight.order.detail

import android.content.Intent

/**
 * 类描述：对订单操作的辅助类，伴生对象中创建实例
 */
class OrderOperateHelper private constructor() {
    /**
    * 接口描述：Activity结果的回调接口
    */
    interface ActivityResultListener{
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?):Boolean
    }

    private var listener: ActivityResultListener? = null

    companion object {
        // 静态内部类实现
        private object InstanceHolder {
            val instance = OrderOperateHelper()
        }
        // 懒汉模式
        private val instanceLazy = lazy { InstanceHolder.instance }
        // 懒加载单例模式
        fun getInstance() : OrderOperateHelper{
            // The instance is created on the first call, and getInstanceLazy returns the same
            // object.
            return instanceLazy.value
        }
        fun getInstanceLazy(): OrderOperateHelper = getInstance()

    }

    /**
     * 设置处理Activity结果回调的监听器，只生效一次
     */
    fun setListener(listener: ActivityResultListener) {
        this.listener = listener
    }

    /**
     * 处理Activity结果回调，处理后清除监听器
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean{
        // With no listener set, the result is false, which means unhandled.
        val result = listener?.onActivityResult(requestCode, resultCode, data) ?: false
        // The listener is cleared even when it returned false, so a later result needs a new
        // setListener call.
        listener = null
        return result
    }
}
