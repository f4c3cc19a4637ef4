/*
 * Compares dotted version strings numerically, segment by segment, to decide whether a new version
 * is newer than the local one.
 */
package com.solrodor.knight.util

import android.text.TextUtils

/**
 * 版本号处理
 */

object VersionUtils {

    /**
     * 判断是否为更新的版本号
     *
     * @param naVersion      本地版本号
     * @param newVersionName 新版本号
     * @return 是否需要更新
     */
    fun isNewerVersion(naVersion: String, newVersionName: String?): Boolean {

        if (TextUtils.isEmpty(naVersion) || TextUtils.isEmpty(newVersionName)) return false
        val curVersion = naVersion.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val newVersion = newVersionName!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // Only the shared prefix of segments is compared. "1.2.10" against "1.2.9" returns false
        // because 10 > 9, and "1.2" against "1.2.1" returns true by segment count.
        var n = curVersion.size
        if (newVersion.size < n) n = newVersion.size
        return try {
            for (t in 0 until n) {
                val cur = Integer.valueOf(curVersion[t])
                val cuValue = Integer.valueOf(newVersion[t])
                if (cur > cuValue) {//如果当前版本号大于下一个版本号
                    return false
                } else if (cur < cuValue) {//如果当前版本号小于下一个版本号
                    return true
                }
            }

            //前面各段都相等时，段数更多的为新版本
            return newVersion.size > curVersion.size

        } catch (exception: Exception) {
            // A non-numeric segment, such as "1.2b", throws and is reported as not newer.
            false
        }

    }


}
