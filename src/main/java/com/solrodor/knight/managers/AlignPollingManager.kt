/*
 * Runs several periodic tasks off one shared timer whose period is the greatest common divisor of
 * all task intervals. addTask recomputes that period, restarts the timer under id 1001 and gives
 * each task an align countdown of its interval divided by the period. On each tick a task whose
 * countdown is 1 runs onPolling and is reloaded, while every other task counts down by one. The
 * tick and the public methods touch mList only while holding lock.
 */
package com.solrodor.knight.managers

import com.solrodor.knight.util.ThrottledPolling
import com.solrodor.polling.PollingHelper
import java.util.LinkedList

class AlignPollingManager private constructor() {
    private val mList: LinkedList<PollingTask> = LinkedList()
    private val lock = Object()

    /**
     * Returns the greatest common divisor of the absolute values, checking the first remainder
     * here and passing the rest to getGCD2. For example, getGCD(2000, 3000) gets 2000 and returns
     * getGCD2(3000, 2000) = 1000. A zero y makes % throw ArithmeticException.
     */
    private fun getGCD(x: Int, y: Int): Int {
        val ax = Math.abs(x)
        val ay = Math.abs(y)
        val mod = ax % ay

        if (mod == 0) {
            return ay
        }

        return getGCD2(ay, mod)
    }

    private fun getGCD2(x: Int, y: Int): Int {
        var ax = Math.abs(x)
        var ay = Math.abs(y)

        while (ay != 0) {
            val mod = ax % ay

            ax = ay
            ay = mod
        }

        return ax
    }

    // 1001 is the polling id shared by all aligned tasks
    private fun startPolling(pollingTime: Long) {
        val action = ""
        PollingHelper.getInstance().apply {
            startPollingWithDelay(1001, action, object : ThrottledPolling(pollingTime) {
                override fun polling(pollingID: Int, action: String?, timeMillis: Long) {
                    when (pollingID) {
                        1001 -> {
                            synchronized(lock) {
                                for (taskItem in mList) {
                                    if (taskItem.align == 1) {
                                        taskItem.apply {
                                            // Ticks per run of this task; 1000 replaces a
                                            // non-positive period so the division never divides by
                                            // zero.
                                            val ss = intervalMillis / if (pollingTime <= 0) 1000L else pollingTime

                                            // Clamped to 1, since a countdown of 0 would only be
                                            // decremented further and the task would never fire
                                            // again.
                                            val align = if (ss.toInt() < 1) 1 else ss
                                            taskItem.align = align.toInt()
                                            onPolling()
                                        }
                                    } else {
                                        taskItem.align = taskItem.align - 1
                                    }
                                }
                            }
                        }
                    }
                }
            }, 0L, pollingTime)
        }
    }

    fun addTask(task: PollingTask) {
        synchronized(lock) {
            // The timer is stopped first so that only one timer with id 1001 runs after the
            // restart.
            PollingHelper.getInstance().cancelPolling(1001)
            if (!mList.contains(task))
                mList.add(task)

            val pollingTime: Long
            if (mList.size == 1) {
                pollingTime = task.intervalMillis
            } else {
                // With intervals 2000, 3000 and 5000 the period becomes 1000, giving countdowns of
                // 2, 3 and 5.
                var result = mList[0].intervalMillis.toInt()
                for (idx in 1 until mList.size) {
                    result = getGCD(result, mList[idx].intervalMillis.toInt())
                }
                pollingTime = result.toLong()
            }

            startPolling(pollingTime)

            // Every countdown restarts at full length, so tasks that were already waiting lose
            // their progress.
            for (item in mList) {
                item.align = (item.intervalMillis / pollingTime).toInt()
            }

            task.onPolling()
        }
    }

    fun compareTaskTime(task: PollingTask, pollingTime: Long) {
        if (task.intervalMillis != pollingTime) {
            // Removing and re-adding the task recomputes the shared period. If this was the only
            // task, removeTask stops the timer and addTask starts it again.
            removeTask(task)

            task.intervalMillis = pollingTime
            addTask(task)
        }
    }

    fun removeTask(task: PollingTask) {
        synchronized(lock) {
            val iterator = mList.iterator()
            while (iterator.hasNext()) {
                if (iterator.next() == task) {
                    iterator.remove()
                    break
                }
            }

            if (mList.size == 0) {
                stopPolling()
            }
        }
    }

    /**
     * This also empties mList, so every task is dropped, not only the timer. Exceptions are
     * swallowed.
     */
    fun stopPolling() {
        try {
            PollingHelper.getInstance().cancelPolling(1001)
            synchronized(lock) {
                mList.clear()
            }
        } catch (e: Exception) {
        }

    }

    private object Holder {
        val INSTANCE = AlignPollingManager()
    }

    companion object {
        @JvmName("getInstanceKt") fun getInstance() = instance
        val instance: AlignPollingManager by lazy { Holder.INSTANCE }
    }
}
