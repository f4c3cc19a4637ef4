/*
 * Chooses which flow PassUIManager.start launches; only LoginFlow carries parameters.
 */
package com.evrario.pass.ui

sealed class PassFlow {
   class LoginFlow(val loginType: LoginType, val callback:((Boolean)->Unit)?) : PassFlow()
    object RegisterFlow : PassFlow()
    object ForgetPasswordFlow:PassFlow()
}
