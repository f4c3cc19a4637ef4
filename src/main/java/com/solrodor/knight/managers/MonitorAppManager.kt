package com.solrodor.knight.managers

import android.content.pm.PackageManager
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.task.MonitorParam
import com.solrodor.knight.task.MonitorappsTask

/**
 * Reports which of the apps listed in third_app_pkg_name_list are installed (rider/monitorapps).
 */
class MonitorAppManager private constructor() {

    companion object {
        private val manager by lazy { MonitorAppManager() }

        fun getInstance() = manager
    }

    fun uploadMonitorData() {
        val context = SFKnightApplication.getContext()
        val installed = context.resources.getStringArray(R.array.third_app_pkg_name_list).filter {
            try {
                context.packageManager.getPackageInfo(it, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
        MonitorappsTask.submit(MonitorParam(installed_apps = installed.joinToString(",")))
    }
}
