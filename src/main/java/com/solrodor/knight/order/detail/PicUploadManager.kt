/*
 * Shows a list of local pictures in a GridLayout and uploads each one. A picture without a
 * compressed file goes on a queue; draining the queue downsamples it, rotates it by its EXIF tag
 * and re-encodes it as a JPEG of at most 524288 bytes. A MultipartUploadTask then posts that file
 * with the type parameter. UploadCallback drives each picture's progress overlay and status text
 * and, on success, stores the returned url in the shared pics list, from which the all-uploaded
 * flag and remote count are derived. setPics must run before any picture view is made because it
 * sets the lateinit margin params, and setAddView must come before it for the add view to appear.
 */
package com.solrodor.knight.order.detail

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.RelativeLayout
import com.google.gson.Gson
import com.solrodor.knight.models.UploadPicModel
import com.solrodor.knight.multishootcamera.MultipartUploadTask
import com.solrodor.knight.order.ui.activity.PreviewImageActivity
import com.solrodor.knight.order.widget.UploadPicView
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.knight.order.detail.CompressData as PicThumbnail
import com.solrodor.multishootcamera.model.add
import com.solrodor.multishootcamera.model.getRemoteUrlArray
import com.solrodor.multishootcamera.model.getRemoteUrlSize
import com.solrodor.multishootcamera.model.remove
import com.solrodor.util.DisplayUtils
import com.solrodor.image.ImageLoader
import com.solrodor.image.ImageOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.LinkedList
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * countChange gets the new picture count only after a delete; remoteCountChange gets the number of
 * pictures with a remote url after a delete, or once every picture is uploaded.
 */
class PicUploadManager(private val activity: Activity,
                       private val gridLayout: GridLayout,
                       private val type : String,
                       private var maxCount: Int=1,
                       private val countChange: (Int)->Unit,
                       private val remoteCountChange: ((Int)->Unit)? = null) {

    /**
     * Cached by updateAllUploaded; it stays stale until that runs after the list changes.
     */
    private var allUploaded: Boolean = false
    private lateinit var marginParam: ViewGroup.MarginLayoutParams
    /**
     * Margins for pendingView, the optional add view set by setAddView and re-attached by
     * restorePendingView.
     */
    private var pendingParams: ViewGroup.MarginLayoutParams? = null
    /**
     * Replaced by the caller's list object in setPics; listeners and callbacks then read and
     * change that same object.
     */
    private var pics = LinkedList<PicUrlData>()
    private var pendingView : View? = null
    private val uploadQueue = LinkedBlockingQueue<PicThumbnail>()
    /**
     * True while uploadRunnable drains the queue, so uploadOrQueue does not start a second drain.
     */
    private var uploading = false


    /**
     * Maps the EXIF orientation to clockwise degrees; a missing tag, a flipped orientation or an
     * unreadable file all give 0.
     */
    private fun getExifRotation(path: String?): Int {
        val exifInterface: ExifInterface
        try {
            exifInterface = ExifInterface(path)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }

        val orientation = exifInterface.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> return 90
            ExifInterface.ORIENTATION_ROTATE_180 -> return 180
            ExifInterface.ORIENTATION_ROTATE_270 -> return 270
        }
        return 0
    }

    /**
     * Returns a rotated copy and recycles the source only when a new bitmap was produced; with 0
     * degrees or on OutOfMemoryError the caller gets b back unrecycled.
     */
    private fun rotateBitmap(b: Bitmap, degrees: Int): Bitmap {
        var result = b
        val m = Matrix()
        m.postRotate(degrees.toFloat())
        try {
            val b2 = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
            result = b2 ?: b
        } catch (ex: OutOfMemoryError) {
            // We have no memory to rotate. Return the original bitmap.
        }

        if (b != result) {
            b.recycle()
        }
        return result
    }

    /**
     * Returns the written file path, or an empty string when writing fails; compressAndPostUpload
     * treats the empty string as failure.
     */
    private fun compressImage(data: PicUrlData): String {
        val fileDir: File = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val rotate = getExifRotation(data.local)
        // The suffix is the last eight digits of the current time in milliseconds.
        val compressName = "/sf_shoot_${System.currentTimeMillis() % 100000000}.jpg"
        val compressUrl = fileDir.toString() + compressName

        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true //只读取jpg图片的宽高
        BitmapFactory.decodeFile(data.local, options)

        // Integer division; a 4000x3000 photo on a 1080x1920 screen gives ratios 3 and 1, so
        // inSampleSize becomes 3, while anything not larger than the screen keeps 1.
        val widthRatio = options.outWidth / DisplayUtils.getScreenWidth(activity)
        val heightRatio = options.outHeight / DisplayUtils.getScreenHeight(activity)
        val maxRatio = max(widthRatio, heightRatio)

        options.inJustDecodeBounds = false
        options.inSampleSize = if (maxRatio > 1) maxRatio else 1
        var compressBitmap = BitmapFactory.decodeFile(data.local, options)
        compressBitmap = rotateBitmap(compressBitmap, rotate)
        val stream = ByteArrayOutputStream()
        compressBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        var options2 = 100

        // Lowers JPEG quality in steps of 5 from 100 and re-encodes until the output is at most
        // 524288 bytes.
        while (stream.toByteArray().size > 524288) {
            options2 -= 5
            stream.reset()
            compressBitmap.compress(Bitmap.CompressFormat.JPEG, options2, stream)
        }
        compressBitmap.recycle()

        return try {
            FileOutputStream(compressUrl).use { fileOutStream ->
                fileOutStream.write(stream.toByteArray())
                fileOutStream.flush()
            }
            stream.close()
            compressUrl
        } catch (e: Exception) {
            ""
        }

    }

    private fun bindPreviewClick(pic: UploadPicView, index: Int) {
        pic.img_content.setOnClickListener {
            // The preview gets the live list with the index looked up at click time.
            val current = this.pics.indexOfFirst { it.local == pic.tag as String? }
            PreviewImageActivity.start(activity, this.pics, if (current >= 0) current else index)
        }
    }

    private fun createPicView(data: PicUrlData, index: Int): UploadPicView {
        val localAddr = data.local
        val pic = UploadPicView(activity)
        ImageLoader.with(activity)
                .display(pic.img_content, "file://$localAddr", ImageOptions.getDefault().apply {
                    fitXY  = false
                    circleCrop = false
                })

        pic.tag = localAddr

        pic.btn_delete_upload.setOnClickListener(DeleteClickListener(pic, this,localAddr,data,index))
        pic.tv_upload_status.setOnClickListener(RetryClickListener(pic, this,localAddr,data,index))
        bindPreviewClick(pic, index)
        gridLayout.addView(pic, GridLayout.LayoutParams(marginParam))
        return pic
    }

    /**
     * Removes the picture from both the grid and the list, then recomputes the flag, reports both
     * counts and re-attaches the add view if it was detached.
     */
    private class DeleteClickListener(private val view: UploadPicView, private val manager: PicUploadManager, private val local: String?, private val data: PicUrlData, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.img_content.setImageDrawable(null)
            manager.gridLayout.removeView(view)
            manager.pics.remove(view.tag as String)
            manager.updateAllUploaded()
            manager.countChange(manager.pics.size)
            manager.remoteCountChange?.invoke(getRemoteUrlSize(manager.pics))
            manager.restorePendingView()
        }
    }

    /**
     * Retry only reaches startUpload when onError has made the status text clickable again.
     */
    private class RetryClickListener(private val view: UploadPicView, private val manager: PicUploadManager, private val local: String?, private val data: PicUrlData, private val index: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            manager.startUpload(data, view)
        }
    }

    class UploadCallback (private val manager: PicUploadManager, private val view: UploadPicView, private val data: PicUrlData) : com.solrodor.knight.multishootcamera.UploadCallback {
        override fun onFinish() {

        }

        /**
         * Shrinks the overlay as progress grows; a 200px-high view with a 20px top margin at 40%
         * gives (200 - 20) * 60 / 100 = 108px.
         */
        private class ProgressRunnable(private val view: UploadPicView, private val callback: UploadCallback, private val progressValue: Int) : Runnable {
            override fun run() {

                val layoutParams = view.progressView.layoutParams as RelativeLayout.LayoutParams
                layoutParams.height = ((callback.view.measuredHeight - layoutParams.topMargin).toFloat()* (100- progressValue) / 100).roundToInt()
                view.progressView.layoutParams = layoutParams
            }
        }

        override fun onProgress(progressValue: Int) {
            // Posted so the height is computed on the UI thread from the measured size.
            view.progressView.post(ProgressRunnable(view,this,progressValue))
            view.tv_upload_status.text = "$progressValue%"
        }

        /**
         * Re-enables taps on the status text so RetryClickListener can restart the upload.
         */
        override fun onError(e: Exception) {
            view.tv_upload_status.text = "点击\n重试"
            view.tv_upload_status.isClickable = true
        }

        override fun onSuccess(path: String) {
            // The server response is parsed as an UploadPicModel; a missing data or url is handled
            // as an error.
            val data = Gson().fromJson(path, UploadPicModel::class.java).data
            if(data != null && data.url != null) {
                // A view that was deleted while uploading is no longer in the grid, so its result
                // is dropped and not added back to the list.
                if(!manager.isChildAdded(view)) {
                    return
                }
                manager.pics.add(this.data.local, data.url)
                view.tv_upload_status.visibility = View.GONE
                view.progressView.visibility = View.GONE
                view.img_content.isClickable = true
                Log.i("UploadPic", "onSuccess : ${data.url}")
                manager.updateAllUploaded()
                if(manager.isAllUploaded()) {
                    manager.remoteCountChange?.invoke(getRemoteUrlSize(manager.pics))
                }
            } else {
                onError(Exception("data is empty"))
            }

        }

    }

    /**
     * An existing compressed file is uploaded at once; otherwise the picture is queued for
     * compression first.
     */
    private fun uploadOrQueue(data: PicUrlData, pic: UploadPicView) {
        val compressedFile = File(data.compressLocal)
        if(compressedFile.exists() && compressedFile.totalSpace > 0) {
            this.startUpload(data, pic)
        } else {
            uploadQueue.offer(PicThumbnail(data, pic))
            if(!uploading) {
                uploading = true
                // run() executes the loop directly on the calling thread, so this returns only
                // after the queue has been drained.
                uploadRunnable.run()
            }

        }

    }

    // Compresses queued pictures one after another; an entry leaves the queue once its compression was attempted.
    private val uploadRunnable: Runnable = Runnable {
        while(uploadQueue.size > 0) {
            // The head is peeked while it is compressed, then removed whether or not compression
            // returned a path, so a failing entry does not block the queue.
            val peek = uploadQueue.peek()
            compressAndPostUpload(peek.picData, peek.thumbnailView)
            uploadQueue.poll()
            if(uploadQueue.size == 0) {
                uploading = false
            }
        }
    }

    /**
     * removeAllViews also detaches the add view, which is re-attached only while the list holds
     * fewer than maxCount pictures.
     */
    private fun renderPics(pics: LinkedList<PicUrlData>) {
        Log.i("uploadpic", "size : $maxCount")
        gridLayout.removeAllViews()
        pics.forEachIndexed { index, data ->
            val pic = this.createPicView(data, index)
            this.uploadOrQueue(data, pic)
            Log.i("uploadpic", data.local)
        }
        if (pics.size < maxCount) {
            restorePendingView()
        }
    }

    /**
     * Compares by reference, so only this exact view instance counts.
     */
    private fun isChildAdded(view: View): Boolean {
        for (i in 0 until gridLayout.childCount) {
            if(gridLayout.getChildAt(i) == view) {
                return true
            }
        }
        return false
    }

    fun getPicCount(): Int = pics.size

    /**
     * On failure compressLocal is left unchanged and no upload starts for this picture.
     */
    private fun compressAndPostUpload(data: PicUrlData, pic: UploadPicView): Boolean {
        val finalUrl = this.compressImage(data)
        val compressSuccess = !TextUtils.isEmpty(finalUrl)
        if (compressSuccess) {
            data.compressLocal = finalUrl
            // runOnUiThread runs the block at once when already on the UI thread, otherwise it
            // posts it there.
            activity.runOnUiThread {
                this.startUpload(data, pic)
            }
        }
        return !TextUtils.isEmpty(finalUrl)
    }

    private fun startUpload(data: PicUrlData, pic: UploadPicView) {
        val finalUrl = data.compressLocal
        // A picture that already has a remote url is never uploaded again, even on a retry tap.
        if(data.remote != null) {
            return
        }

        val uploadTask = MultipartUploadTask(UploadCallback(this, pic, data))
        val statusText = pic.tv_upload_status
        statusText.text = "等待\n上传"
        statusText.visibility = View.VISIBLE
        pic.progressView.visibility = View.VISIBLE
        // Both taps stay disabled during the upload; onSuccess re-enables the preview and onError
        // re-enables retry.
        pic.tv_upload_status.isClickable = false
        pic.img_content.isClickable = false

        uploadTask.addParams(mapOf(
                "type" to this.type
        ))

        // The compressed path and the upload url are passed to the task as its execution
        // parameters.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,finalUrl,"https://upload-host.example/rider/uploadpic")
    }


    fun setAddView(addView: View, marginParam: ViewGroup.MarginLayoutParams): PicUploadManager {
        pendingView = addView
        pendingParams = marginParam
        return this
    }

    /**
     * Only read by renderPics, so a new limit takes effect at the next setPics.
     */
    fun setMaxCount(maxCount: Int) {
        this.maxCount = maxCount
    }

    private fun restorePendingView() {
        val pendingView = this.pendingView
        // The parent check keeps the add view from being added twice when both delete and render
        // call this.
        if(pendingView != null && pendingView.parent == null) {
            gridLayout.addView(pendingView, GridLayout.LayoutParams(pendingParams))
        }
    }

    fun setPics(pics: LinkedList<PicUrlData>, marginParam : ViewGroup.MarginLayoutParams) {
        this.marginParam = marginParam
        this.pics = pics
        renderPics(this.pics)
    }

    private fun updateAllUploaded() {
        // True only with at least one picture and every picture holding a remote url; 3 pictures
        // with 2 uploaded give false.
        allUploaded = pics.size >= 1 && getRemoteUrlSize(pics) == pics.size
    }

    private fun getPicUrlArray() = getRemoteUrlArray(this.pics)

    /**
     * Remote urls joined with commas, for example two urls a and b give "a,b".
     */
    fun getJoinedPicUrls(): String {
        return getPicUrlArray().joinToString(separator = ",")
    }

    fun isAllUploaded(): Boolean = allUploaded

    /**
     * Drops pictures still waiting for compression; uploads that have already started keep
     * running.
     */
    fun clearQueue() {
        this.uploadQueue.clear()
    }
}
