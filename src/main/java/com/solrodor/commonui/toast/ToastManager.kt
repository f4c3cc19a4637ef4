package com.solrodor.commonui.toast

import android.app.Application
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * App-wide short toasts. init(app) must run once before any show; a newer toast replaces the one showing.
 * showToast and showGravityToast are show under other names; showWithIcon and showIconToast put an icon above the text.
 */
object ToastManager {

    private lateinit var appContext: Context
    private var current: Toast? = null

    @JvmStatic
    fun init(app: Application) {
        appContext = app.applicationContext
    }

    @JvmStatic
    fun getInstance(): ToastManager = this

    @JvmStatic
    fun show(message: String?) {
        show(message, Gravity.BOTTOM)
    }

    @JvmStatic
    fun show(resId: Int) {
        show(appContext.getString(resId))
    }

    @JvmStatic
    fun show(message: String?, gravity: Int) {
        if (message.isNullOrEmpty()) {
            return
        }
        val toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT)
        if (gravity != Gravity.BOTTOM) {
            toast.setGravity(gravity, 0, 0)
        }
        replace(toast)
    }

    @JvmStatic
    fun show(iconRes: Int, message: String?) {
        if (message.isNullOrEmpty()) {
            return
        }
        val layout = LinearLayout(appContext)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        val padding = (16 * appContext.resources.displayMetrics.density).toInt()
        layout.setPadding(padding, padding, padding, padding)
        layout.setBackgroundColor(0xCC000000.toInt())
        val icon = ImageView(appContext)
        icon.setImageResource(iconRes)
        layout.addView(icon)
        val text = TextView(appContext)
        text.text = message
        text.setTextColor(0xFFFFFFFF.toInt())
        text.gravity = Gravity.CENTER
        layout.addView(text)
        val toast = Toast(appContext)
        toast.view = layout
        toast.duration = Toast.LENGTH_SHORT
        toast.setGravity(Gravity.CENTER, 0, 0)
        replace(toast)
    }

    @JvmStatic
    fun show(iconRes: Int, messageRes: Int) {
        show(iconRes, appContext.getString(messageRes))
    }

    @JvmStatic
    fun showToast(message: String?) {
        show(message)
    }

    @JvmStatic
    fun showToast(message: String?, gravity: Int) {
        show(message, gravity)
    }

    @JvmStatic
    fun showGravityToast(message: String?, gravity: Int) {
        show(message, gravity)
    }

    @JvmStatic
    fun showWithIcon(iconRes: Int, messageRes: Int) {
        show(iconRes, messageRes)
    }

    @JvmStatic
    fun showIconToast(iconRes: Int, message: String?) {
        show(iconRes, message)
    }

    @JvmStatic
    fun showIconToast(iconRes: Int, messageRes: Int) {
        show(iconRes, messageRes)
    }

    private fun replace(toast: Toast) {
        current?.cancel()
        current = toast
        toast.show()
    }
}
