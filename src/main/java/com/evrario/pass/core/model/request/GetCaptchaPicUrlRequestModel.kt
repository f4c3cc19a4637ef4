/*
 * Declares no PassParam fields, so only base-class params and headers apply.
 */
package com.evrario.pass.core.model.request

class GetCaptchaPicUrlRequestModel : AbsBaseRequestModel() {

    override fun path(): String = "/sfpass/openservice/captchapair"
}
