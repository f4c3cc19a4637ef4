/*
 * Sends a verification code as a form field to the SMS-code validation path, with an optional
 * phone number that defaults to null.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class ValidateVCodeRequestModel(
        @PassParam(paramType = EnumParamType.FORM)
        val vcode: String,
        @PassParam(paramType = EnumParamType.FORM)
        val phone: String? = null
): AbsBaseRequestModel() {
    override fun path(): String = "/api/validatesmscode"
}
