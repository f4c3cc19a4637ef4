package com.solrodor.knight

import android.content.Context
import android.os.Build
import android.os.Environment

/**
 * Device and app facts sent with every request (osv, version, model) and the storage paths
 * the map style and the upgrade download use. init runs once in SFKnightApplication.onCreate.
 */
object DeviceInfo {
    private lateinit var appContext: Context

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun isSdCardAvailable(): Boolean = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()

    @JvmStatic
    fun getExternalStoragePath(): String = Environment.getExternalStorageDirectory().absolutePath

    /** Folder the upgrade apk is downloaded to. */
    @JvmStatic
    fun getUpgradePath(): String {
        val base = if (isSdCardAvailable()) getExternalStoragePath() + "/solrodor/knight" else appContext.filesDir.absolutePath
        return "$base/upgrade"
    }

    @JvmStatic
    fun getOsVersion(): String = Build.VERSION.RELEASE

    @JvmStatic
    fun getSysVersion(): String = getOsVersion()

    @JvmStatic
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JvmStatic
    fun getAppVersionName(): String = getVersionName()

    @JvmStatic
    fun getModel(): String = Build.MODEL
}
