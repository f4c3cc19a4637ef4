/*
 * An empty class whose only member is an empty companion object.
 */
package com.evrario.net.trace

class DiagnosisTaskHolder {
    companion object
}
