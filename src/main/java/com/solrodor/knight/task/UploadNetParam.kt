package com.solrodor.knight.task

import com.solrodor.knight.models.RequestParamBase

/**
 * Both values are required and non-null, unlike MonitorParam's optional fields.
 */
class UploadNetParam(val user_info:String,val net_info:String): RequestParamBase()
