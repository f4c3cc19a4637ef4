/*
 * Single shared push listener, set into the push core holder when the application starts.
 */
package com.solrodor.knight

import com.solrodor.push.core.PushListener

internal class PushCallback private constructor() : PushListener {
	companion object {
		val instance = PushCallback()
	}
}
