/*
 * Shares a web page to WeChat through the Tencent open SDK, either to a chat session or to the
 * timeline. share stores the bean and callback in fields, and sendWebpage then checks that WeChat
 * is installed and new enough, builds the message from the bean, and starts loading the bean's
 * image at 150 by 150. The message is sent only from the loader's completion callback, after the
 * loading dialog is dismissed and the image is shrunk into thumbnail bytes.
 */
package com.solrodor.knight.share

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.View
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.image.EmptyImageLoadingListener
import com.solrodor.image.ImageLoaderProvider
import com.solrodor.image.ImageOptions
import com.solrodor.knight.models.ShareBean
import com.solrodor.knight.util.BitmapUtils
import com.solrodor.push.core.util.PushLogger
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WechatShare(val context: Context) {

    enum class ShareType {
        SHARE_WECHAT,
        SHARE_WECHAT_FRIEND
    }

    interface ShareCallback {
        fun onFinished()
    }

    private var shareBean: ShareBean? = null

    /**
     * Created and registered with the same app id in init, before any send can happen.
     */
    private val wxApi: IWXAPI = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")

    private var loadingDialog: Dialog? = null

    private var callback: ShareCallback? = null

    init {
        wxApi.registerApp("YOUR_WECHAT_APP_ID")
    }
    /**
     * 为分享消息类型加上时间戳
     * @param msgType 消息类型
     */
    private fun appendTimestamp(msgType: String?): String {
        // With msgType "img_text" at millis 12345 this gives "img_text12345"; a null type gives
        // just "12345".
        return if (msgType == null) {
            System.currentTimeMillis().toString()
        } else msgType + System.currentTimeMillis()
    }

    private fun sendWebpage(friend: Boolean) {
        // Both checks return with a toast before any image load, so the callback is never called
        // on these paths.
        if (!wxApi.isWXAppInstalled) {
            ToastManager.getInstance().show("您尚未安装微信！")
            return
        }
        if (wxApi.wxAppSupportAPI < Build.MIN_SDK_INT) {
            ToastManager.getInstance().show("您当前版本的微信不支持该功能！")
            return
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = shareBean!!.shareurl
        val msg = WXMediaMessage()
        msg.mediaObject = webpage
        msg.description = shareBean!!.content
        msg.title = shareBean!!.title


        // The title is kept to at most 250 characters and the description to 500; a 300-character
        // title keeps its first 250.
        if (shareBean!!.title.length > 250) {
            msg.title = shareBean!!.title.substring(0, 250)
        }
        if (shareBean!!.content.length > 500) {
            msg.description = shareBean!!.content.substring(0, 500)
        }
        var bytes = msg.title.toByteArray()
        PushLogger.error("title size ---->" + bytes.size)
        bytes = msg.description.toByteArray()
        PushLogger.error("content size ---->" + bytes.size)


        ImageLoaderProvider.get(context).loadBitmap(150, 150, shareBean!!.imgurl, ImageOptions.getDefault(), object : EmptyImageLoadingListener() {
            override fun onLoadingStarted(imageUri: String, view: View?) {
                // The dialog is created once per WechatShare instance and reused on later shares.
                if (loadingDialog == null) {
                    loadingDialog = DialogHelper.showLoadingDialog(context)
                }
                loadingDialog?.show()
            }

            override fun onLoadingComplete(imageUri: String, view: View?, bitmap: Bitmap?) {
                if (loadingDialog != null) {
                    if (loadingDialog!!.isShowing) {
                        loadingDialog?.dismiss()
                    }
                }
                PushLogger.error("share webpage")
                // A null or recycled bitmap ends with a failure toast and no send, and the
                // callback is not called.
                if (bitmap != null && !bitmap.isRecycled) {
                    PushLogger.error("share webpage bitmap != null ------> " + "bitmap widht ----- " + bitmap.width + "    bitmap height ----> " + bitmap.height)
                    // Shrinks the thumbnail until its PNG encoding is at most 30 KiB by integer
                    // division. bitmapToBytes then encodes it and recycles the compressed copy.
                    val compressBitmap = BitmapUtils.compressBitmap(bitmap, 30)
                    msg.thumbData = BitmapUtils.bitmapToBytes(compressBitmap, true)
                    val req = SendMessageToWX.Req()
                    req.transaction = appendTimestamp("img_text")
                    req.message = msg
                    // friend is true for SHARE_WECHAT_FRIEND, which posts to the timeline; false
                    // posts to a chat session.
                    req.scene = if (friend) SendMessageToWX.Req.WXSceneTimeline else SendMessageToWX.Req.WXSceneSession
                    PushLogger.error("share webpage start wechat")
                    val flag = wxApi.sendReq(req)
                    PushLogger.error("share over !  flag = $flag")
                    // The callback runs once sendReq has been reached, whether it returned true or
                    // false; a false result also shows a failure toast.
                    if (callback != null) {
                        callback!!.onFinished()
                    }
                    if (!flag) {
                        ToastManager.getInstance().show("分享失败了！")
                    }
                } else {
                    ToastManager.getInstance().show("分享失败，请稍后重试")
                }

            }
        }, null)
    }


    /**
     * The callback field is read only when the image load completes, so it belongs to whichever
     * share call ran last.
     */
    fun share(shareType: ShareType, bean: ShareBean, callback: ShareCallback?) {
        this.shareBean = bean
        this.callback = callback
        when (shareType) {
            ShareType.SHARE_WECHAT -> sendWebpage(false)

            ShareType.SHARE_WECHAT_FRIEND -> sendWebpage(true)
        }
    }

}
