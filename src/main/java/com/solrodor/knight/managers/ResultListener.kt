/*
 * Callbacks reporting an error result, a timeout, or a correct result with its answer string.
 */
package com.solrodor.knight.managers

interface ResultListener {
    fun onResultError(engineCore: EngineCore?)
    fun onTimeOver(engineCore: EngineCore?)
    fun onResultCorrect(engineCore: EngineCore?, analizedAnswer: String)
}
