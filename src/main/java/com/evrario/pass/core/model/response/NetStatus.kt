/*
 * Sealed root of the network outcomes, so its subclasses must be declared in this package and
 * module.
 */
package com.evrario.pass.core.model.response

sealed class NetStatus
