package com.evrario.pass.core.model.response

/**
 * The transport succeeded: HTTP 200 and a body that parsed.
 */
object NetStatusSuccess : NetStatus()
