/*
 * Sends one optional phone FORM param; when phone is null, toRequestParamString skips it and only
 * the common params remain.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class GetSmsRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val phone: String? = null
) : AbsBaseRequestModel() {
    override fun path(): String = "/api/getsmscode"
}
