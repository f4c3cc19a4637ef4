/*
 * Sends a new password and a token as form fields to the reset-password path.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class ResetPasswordRequestModel(
        @PassParam(paramType = EnumParamType.FORM)
        val password: String,
        @PassParam(paramType = EnumParamType.FORM)
        val token: String
): AbsBaseRequestModel() {
    override fun path(): String = "/api/resetpassword"
}
