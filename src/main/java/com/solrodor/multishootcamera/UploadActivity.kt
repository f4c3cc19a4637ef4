package com.solrodor.multishootcamera

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.multishootcamera.model.add
import com.solrodor.multishootcamera.model.getRemoteUrlArray
import com.solrodor.multishootcamera.model.getRemoteUrlSize
import com.solrodor.multishootcamera.widget.ThumbnailView
import java.util.LinkedList

/**
 * Shows the pictures of "picuri" and uploads each through UploadManager. When "requiredcount"
 * are uploaded it broadcasts notifySuccessAction with the remote URLs ("remote_urls") and closes;
 * leaving before broadcasts notifyCancelAction.
 */
class UploadActivity : Activity() {

    private lateinit var pics: LinkedList<PicUrlData>
    private lateinit var statusText: TextView
    private var requiredCount = MultiShootConstants.defaultCount
    private var done = false
    private val uploading = HashSet<String?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        pics = (intent.getSerializableExtra("picuri") as? LinkedList<PicUrlData>) ?: LinkedList()
        requiredCount = intent.getIntExtra("requiredcount", MultiShootConstants.defaultCount)

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        val thumbs = LinearLayout(this)
        for (pic in pics) {
            val thumb = ThumbnailView(this)
            thumb.setImageBitmap(BitmapFactory.decodeFile(pic.local, BitmapFactory.Options().apply { inSampleSize = 8 }))
            thumbs.addView(thumb, LinearLayout.LayoutParams(200, 200))
        }
        statusText = TextView(this)
        val upload = Button(this)
        upload.text = "上传"
        upload.setOnClickListener { uploadAll() }
        root.addView(thumbs)
        root.addView(statusText)
        root.addView(upload)
        setContentView(root)
        updateStatus()
    }

    private fun uploadAll() {
        for (pic in pics.filter { it.remote.isNullOrEmpty() && !uploading.contains(it.local) }) {
            uploading.add(pic.local)
            UploadManager.uploadFile(pic.local, object : UploadListener {
                override fun onStart() {}

                override fun onProgress(progress: Int) {}

                override fun onSuccess(url: String) {
                    runOnUiThread {
                        uploading.remove(pic.local)
                        pics.add(pic.local, url)
                        updateStatus()
                        if (!done && !isDestroyed && getRemoteUrlSize(pics) >= requiredCount) {
                            done = true
                            sendBroadcast(Intent(MultiShootConstants.notifySuccessAction)
                                    .putExtra("remote_urls", getRemoteUrlArray(pics)))
                            finish()
                        }
                    }
                }

                override fun onError() {
                    runOnUiThread {
                        uploading.remove(pic.local)
                        showToast("上传失败")
                    }
                }

                override fun onCancel() {
                    runOnUiThread { uploading.remove(pic.local) }
                }
            })
        }
    }

    private fun updateStatus() {
        statusText.text = "${getRemoteUrlSize(pics)}/$requiredCount"
    }

    override fun onDestroy() {
        if (!done) sendBroadcast(Intent(MultiShootConstants.notifyCancelAction))
        super.onDestroy()
    }
}
