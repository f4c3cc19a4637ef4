/*
 * Single-operation contract that BaseTask runs and NetTask implements.
 */
package com.evrario.pass.core.task2

interface Executable {
    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun execute()
}
