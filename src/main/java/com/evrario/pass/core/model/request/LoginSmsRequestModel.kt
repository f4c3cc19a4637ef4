/*
 * Logs in by SMS code: uname and vcode go out as FORM params to /api/login, the same path the
 * password login model uses.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class LoginSmsRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val uname: String,
    @PassParam(paramType = EnumParamType.FORM) val vcode: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/login"
    }
}
