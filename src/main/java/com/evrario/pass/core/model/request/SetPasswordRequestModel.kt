/*
 * Sends a password, a token and an action as form fields to the set-password path.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

/**
 * When the caller omits action it defaults to "login", and it is still sent as a form field.
 */
data class SetPasswordRequestModel (
        @PassParam(paramType = EnumParamType.FORM)
        val upass: String,
        @PassParam(paramType = EnumParamType.FORM)
        val token: String,
        @PassParam(paramType = EnumParamType.FORM)
        val action: String = "login"
): AbsBaseRequestModel() {
    override fun path(): String = "/api/setpassword"
}
