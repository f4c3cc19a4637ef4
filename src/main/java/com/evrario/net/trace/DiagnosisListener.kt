/*
 * Callback contract: streamed log chunks, then the whole log with its model.
 */
package com.evrario.net.trace

import com.evrario.net.trace.model.TraceModel

interface DiagnosisListener {
    fun onNetDiagnoFinished(log : String, model : TraceModel)

    fun onNetDiagnoUpdated(log : String)
}
