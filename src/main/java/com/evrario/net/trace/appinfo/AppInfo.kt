package com.evrario.net.trace.appinfo

import android.content.Context

/**
 * The installed package's label, version code and version name, read from the PackageManager.
 */
fun getAppName(context: Context): String {
    val info = context.applicationInfo
    return context.packageManager.getApplicationLabel(info).toString()
}

fun getVersionCode(context: Context): Int {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
}

fun getVersionName(context: Context): String? {
    return context.packageManager.getPackageInfo(context.packageName, 0).versionName
}
