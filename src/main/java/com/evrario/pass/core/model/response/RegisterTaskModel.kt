package com.evrario.pass.core.model.response

/**
 * /api/reglogin registers and logs in at once, so its data is the same account map as a login.
 */
typealias RegisterTaskModel = PassAccountModel
