package com.evrario.pass.core.model.request

/**
 * No fields: the session to end travels in the COOKIE header, taken when the request is made so a
 * local clear right after still logs out that session.
 */
class LogoutRequestModel : AbsBaseRequestModel() {
    private val sessionHeader = super.header()

    override fun header(): Map<String, String> = sessionHeader

    override fun path(): String = "/api/logout"
}
