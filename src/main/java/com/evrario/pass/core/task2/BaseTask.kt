/*
 * Runs the first Executable passed to doInBackground, returns that same object, and hands it to
 * the callback from onPostExecute.
 */
package com.evrario.pass.core.task2

import com.evrario.pass.core.task.BackgroundTask

abstract class BaseTask<TaskType :Executable>(
    private val callback: (TaskType) -> Unit
) : BackgroundTask<TaskType, Void, TaskType>(){
    @Throws(IllegalAccessException::class, InstantiationException::class)
    override fun doInBackground(vararg params: TaskType): TaskType {
        // Extra params are ignored; calling with none is rejected.
        if (params.isEmpty()) throw IllegalArgumentException("必须传入参数")
        return params[0].apply {
            execute()
        }
    }

    override fun onPostExecute(result: TaskType) {
        super.onPostExecute(result)
        callback(result)
    }
}
