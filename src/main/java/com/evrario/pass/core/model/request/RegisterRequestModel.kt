/*
 * Carries phone and vcode as FORM params for /api/reglogin, the same fields
 * AutoRegisterLoginRequestModel sends to its own path.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class RegisterRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val phone: String,
    @PassParam(paramType = EnumParamType.FORM) val vcode: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/reglogin"
    }
}
