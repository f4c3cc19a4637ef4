/*
 * Carries phone and vcode as FORM params for /api/autoreglogin, sent after the common form params.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class AutoRegisterLoginRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val phone: String,
    @PassParam(paramType = EnumParamType.FORM) val vcode: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/autoreglogin"
    }
}
