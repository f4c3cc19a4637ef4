/*
 * Success or failure outcome that PassUIManager.onResult hands to the start callback.
 */
package com.evrario.pass.ui

sealed class PassResult {
    object SuccessResult : PassResult()
    object FailureResult : PassResult()
}
