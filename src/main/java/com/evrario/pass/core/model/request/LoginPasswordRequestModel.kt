/*
 * Carries uname, upass, captcha and token as FORM params for /api/login; LoginSmsRequestModel
 * targets the same path with uname and vcode instead.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class LoginPasswordRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val uname: String,
    @PassParam(paramType = EnumParamType.FORM) val upass: String,
    @PassParam(paramType = EnumParamType.FORM) val captcha: String,
    @PassParam(paramType = EnumParamType.FORM) val token: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/login"
    }
}
