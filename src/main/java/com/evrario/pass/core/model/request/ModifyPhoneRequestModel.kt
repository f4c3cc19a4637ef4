/*
 * Carries phone, vcode and token as FORM params for /api/modifyphone; all three are non-null, so
 * each always appears in the string.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class ModifyPhoneRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val phone: String,
    @PassParam(paramType = EnumParamType.FORM) val vcode: String,
    @PassParam(paramType = EnumParamType.FORM) val token: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/modifyphone"
    }
}
