/*
 * Carries new_pass and old_pass as FORM params; the names go out as written, underscores included,
 * because toRequestParamString uses field.name.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

data class ModifyPasswordRequestModel(
    @PassParam(paramType = EnumParamType.FORM) val new_pass: String,
    @PassParam(paramType = EnumParamType.FORM) val old_pass: String
) : AbsBaseRequestModel() {
    override fun path(): String {
        return "/api/modifypassword"
    }
}
