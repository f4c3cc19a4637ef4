package com.solrodor.knight.task

import com.solrodor.knight.models.RequestParamBase

/**
 * Both app lists are optional and default to null.
 */
data class MonitorParam(val installed_apps: String? = null,val running_apps: String? = null): RequestParamBase()
