/*
 * Handles push messages delivered through the SFMessageReceiver base class. Both a received
 * message and an arrived notification go through handleMessage. handleMessage copies title,
 * content and sound into a NewMsgModel message, parses the ext JSON with Gson, and then asks the
 * NewMsgManager singleton to request messages. Token and click callbacks do nothing. The companion
 * object separately reports whether a given class name is the top activity of the most recent
 * running task.
 */
package com.solrodor.knight.receiver

import android.app.ActivityManager
import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.solrodor.knight.managers.NewMsgManager
import com.solrodor.knight.models.NewMsgModel
import com.solrodor.push.core.modle.SFMessage
import com.solrodor.push.core.receiver.SFMessageReceiver

/**
 * 推送消息接收类
 */
class PushMessageReceiver : SFMessageReceiver() {

    /**
     * Left empty, so neither a new token nor a tapped notification starts any work in this
     * receiver.
     */
    override fun onTokenReceived(context: Context, platform: String, token: String) {

    }

    /**
     * Both delivery paths share handleMessage, so a message is handled the same way whether it
     * arrives as data or as a shown notification.
     */
    override fun onMessageReceived(context: Context, message: SFMessage) {
        handleMessage(context, message)
    }

    override fun onNotificationClicked(context: Context, message: SFMessage) {

    }

    override fun onNotificationArrived(context: Context, message: SFMessage) {
        handleMessage(context, message)
    }

    //消息体Json解析辅助类
    private val mGson : Gson by lazy { Gson() }

    /**
     * A null message does nothing. Otherwise ext is parsed only when it is non-null. A malformed
     * ext string makes Gson throw before requestMsg is reached.
     */
    private fun handleMessage(context: Context,message:SFMessage?) {
        message?.let {
            val msgData = NewMsgModel.MessageWrapper.Message()
            msgData.title = message.title
            msgData.content = message.content
            msgData.sound = message.sound
            Log.e("ext","ext ---> "+message.ext)
            if(message.ext!=null) {
                msgData.ext = mGson.fromJson(message.ext,
                        NewMsgModel.MessageWrapper.Message.Ext::class.java)
            }
            // Runs whenever the message is non-null, with or without ext.
            NewMsgManager.getInstance().requestMsg()
        }
    }

    companion object TopActivityChecker {
        /**
         * Returns false for a null context or an empty className. Otherwise it compares className
         * with the full class name of the top activity, for example
         * "com.solrodor.knight.MainActivity".
         */
        fun isTopActivity(context: Context?, className: String): Boolean {
            //判断 className是否 是 activity stack 的 top
            context?.let {
                if (TextUtils.isEmpty(className)) {
                    return false
                }
                var result = false
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Asks for at most one task, the most recent one. A null or empty list leaves
                // result false.
                val cn = am.getRunningTasks(1)
                if (cn != null && cn.size > 0) {
                    val clsName = cn[0].topActivity
                    result = className == clsName.className
                }
                return result
            }
            return false
        }
    }
}
