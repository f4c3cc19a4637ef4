/*
 * Activity extension helpers: one posts short toasts, the others save and read strings in one
 * private preferences file, so a key's saved value reads back by that key.
 */
package com.solrodor.multishootcamera

import android.app.Activity
import android.content.Context
import android.widget.Toast

private const val PREFS_NAME = "share_common"

fun Activity.showToast(text: String) {
    // Posting to the UI thread lets callers on background threads show toasts.
    runOnUiThread {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }
}

// 存储字符串
fun Activity.saveString(key: String, value: String) {
    val preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val editor = preferences.edit()
    editor.putString(key, value)
    // apply writes to disk asynchronously, but getSavedString sees the new value at once.
    editor.apply()
}

fun Activity.getSavedString(key: String): String? {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .getString(key, "")
}
