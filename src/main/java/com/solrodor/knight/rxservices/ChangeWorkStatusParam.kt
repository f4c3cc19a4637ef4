/*
 * Request parameter object holding one work_status string, built on RequestParamBase.
 */
package com.solrodor.knight.rxservices

import com.solrodor.knight.models.RequestParamBase

data class ChangeWorkStatusParam(val work_status: String) : RequestParamBase()
