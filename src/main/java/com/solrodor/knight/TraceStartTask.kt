/*
 * Shared Runnable that starts the upload manager's trace and swallows any exception. The
 * application posts it one minute after startup.
 */
package com.solrodor.knight

import com.solrodor.knight.managers.UploadNetManager

internal class TraceStartTask private constructor() : Runnable {

    override fun run() {
        try {
            UploadNetManager.getInstance().startTrace()
        } catch (e: Exception) {

        }
    }

    companion object {
        val instance = TraceStartTask()
    }

}
