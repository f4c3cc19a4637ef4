/*
 * Describes a request sent to a caller-supplied full URL, with the token passed as a query
 * parameter.
 */
package com.evrario.pass.core.model.request

import com.evrario.pass.core.annotation.EnumParamType
import com.evrario.pass.core.annotation.PassParam

class RemotePicBitmapRequestModel(
        val url: String,
        @PassParam(paramType = EnumParamType.QUERY)
        val token: String
): AbsBaseRequestModel() {
    override fun requestUrl(): String { return url }
    /**
     * Empty because requestUrl already returns the complete address.
     */
    override fun path(): String { return "" }
}
