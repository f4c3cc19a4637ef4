/*
 * Creates NetTask subclasses by reflection, assigns the request model, and runs them either on the
 * calling thread or on a shared cached thread pool that hands the finished task to a callback.
 */
package com.evrario.pass.core.net

import com.evrario.pass.core.task2.BaseTask
import com.evrario.pass.core.task2.Executable
import com.evrario.pass.core.model.request.AbsBaseRequestModel
import java.util.concurrent.Executors

object TaskRunner {

    /**
     * One pool serves every asynchronous run; it starts threads as needed and reuses idle ones.
     */
    private val executor = Executors.newCachedThreadPool()

    fun <RequestParamsType : AbsBaseRequestModel, ResultType, TaskType : NetTask<RequestParamsType, ResultType>> execute(
        operatorClass: Class<TaskType>,
        requestParamModel: RequestParamsType,
        callback: (TaskType) -> Unit
    ) {
        // newInstance needs an accessible no-argument constructor; its exceptions reach the caller
        // synchronously, before anything is queued.
        val operator = operatorClass.newInstance()
        operator.request = requestParamModel
        val task = CallbackTask<TaskType>(callback)//定义异步任务 task ，然后执行 execute 开始任务
        // The callback receives this same task object, with response filled in.
        task.executeOnExecutor(executor, operator)
    }

    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun <RequestParamsType : AbsBaseRequestModel, ResultType, TaskType : NetTask<RequestParamsType, ResultType>> create(
        operatorClass: Class<TaskType>,
        requestParamModel: RequestParamsType
    ): TaskType {
        // Runs the request on the calling thread and blocks until it finishes.
        val operator = operatorClass.newInstance()
        operator.request = requestParamModel
        return operator.apply {
            execute()
        }
    }

    /**
     * Runs the task off the main thread and calls back on the main thread, as execute does.
     */
    fun <RequestParamsType : AbsBaseRequestModel, ResultType, TaskType : NetTask<RequestParamsType, ResultType>> create(
        operatorClass: Class<TaskType>,
        requestParamModel: RequestParamsType,
        callback: (TaskType) -> Unit
    ) = execute(operatorClass, requestParamModel, callback)

    fun <RequestParamsType : AbsBaseRequestModel, ResultType, TaskType : NetTask<RequestParamsType, ResultType>> createWithCallback(
        operatorClass: Class<TaskType>,
        requestParamModel: RequestParamsType,
        callback: (TaskType) -> Unit
    ) = execute(operatorClass, requestParamModel, callback)

    /**
     * Only binds the callback; all the work happens in BaseTask.
     */
    private class CallbackTask<TaskType : Executable>(val callback: (TaskType) -> Unit) : BaseTask<TaskType>(callback)

}
