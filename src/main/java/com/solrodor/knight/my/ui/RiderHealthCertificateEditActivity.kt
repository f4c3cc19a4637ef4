/*
 * Edits a rider's health certificate: a certificate code, an optional issuing body, an expiry date
 * picked in a popup, and one photo from the camera or the gallery. A picked photo is shown,
 * downscaled and recompressed to at most 512 KiB in the app's external pictures folder, then
 * uploaded. The remote URL is written back into the PicUrlData held in the upload view's tag. The
 * submit button reads that tag, so submission is blocked until an upload has succeeded. After the
 * user confirms a dialog, the form is sent, and on success the screen finishes with RESULT_OK.
 */
package com.solrodor.knight.my.ui

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.widget.recyclerview.BaseListAdapter
import com.solrodor.commonui.widget.recyclerview.CommonViewHolder
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds.ViewIds
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.WebActivity
import com.solrodor.knight.managers.AppConfigManager
import com.solrodor.knight.managers.RiderManager
import com.solrodor.knight.models.UploadPicModel
import com.solrodor.knight.multishootcamera.MultipartUploadTask
import com.solrodor.knight.multishootcamera.UploadCallback
import com.solrodor.knight.my.tasks.SubmitRiderHealthCertificateParam
import com.solrodor.knight.my.tasks.SubmitRiderHealthCertificateTask
import com.solrodor.knight.order.widget.UploadPicView
import com.solrodor.knight.util.FilePathUtils
import com.solrodor.knight.views.BottomSelectPopup
import com.solrodor.knight.widget.datepicker.DatePickerPopup
import com.solrodor.multishootcamera.MultiShootCamera
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.util.DensityUtils
import com.solrodor.util.DisplayUtils
import com.solrodor.util.KeyboardUtils
import com.solrodor.image.ImageLoaderProvider
import com.solrodor.image.ImageOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.max

/**
 * The upload view's tag is the only record of the current picture; showPicture sets it, the delete
 * button clears it, and both the submit check and PicUploadCallback read it.
 */
class RiderHealthCertificateEditActivity : BaseTitleActivity<LifecycleCallback>() {

    /**
     * Row adapter for the two-entry photo-source popup; set up in initData and attached to
     * bottomSelectPopupWindow there.
     */
    private lateinit var bottomSelectMenuAdapter: BaseListAdapter<PicSourceItem>
    private lateinit var bottomSelectPopupWindow: BottomSelectPopup<PicSourceItem>
    /**
     * True while uploadRunner is draining uploadQueue, so enqueueUpload does not start the loop a
     * second time.
     */
    private var uploading = false
    /**
     * Pictures waiting for compression, handled in arrival order by uploadRunner.
     */
    private val uploadQueue = LinkedBlockingQueue<CompressData>()
    /**
     * Holds the most recent confirmation dialog built by the submit button.
     */
    private var dialog: Dialog? = null

    /**
     * Pairs a picture with the thumbnail view whose status and progress its upload will update.
     */
    private data class CompressData(val picData: PicUrlData, val thumbnailView: UploadPicView)

    companion object {
        fun start(activity: AppCompatActivity) {
            activity.startActivity(Intent(activity, RiderHealthCertificateEditActivity::class.java))
        }

        /**
         * Same as the other start, but launched for a result; the caller receives RESULT_OK only
         * after a successful submit.
         */
        fun start(activity: AppCompatActivity, code: Int) {
            activity.startActivityForResult(
                    Intent(activity, RiderHealthCertificateEditActivity::class.java),
                    code)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_rider_health_certificate_edit

    /**
     * No presenter; all logic for this screen lives in the activity.
     */
    override fun createPresenter(): LifecycleCallback? = null

    override fun initData() {
        initTitleBar()
        // Tapping the expiry field opens the date picker instead of a keyboard.
        findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv).setOnClickListener {
            showAddWorkError()
        }
        // Restyles the upload view with a square delete icon, no margins around the image and a
        // transparent background.
        findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv)
                .btn_delete_upload.setImageResource(R.drawable.icon_upload_delete_square)
        (findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv)
                .img_content.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv)
                .setBackgroundResource(R.color.transparent)

        // INVISIBLE keeps the layout space, so the camera placeholder and the picture can swap
        // places without shifting other views.
        findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).visibility = View.INVISIBLE
        findViewById<View>(ViewIds.riderHealthCertificateEditPicShootIv).visibility = View.VISIBLE
        findViewById<View>(ViewIds.riderHealthCertificateEditPicShootIv)
                .setOnClickListener {
                    initLayout()
                }

        findViewById<TextView>(ViewIds.reSubmitBottomButton)
                .setOnClickListener {
                    // Null when no picture is shown or the picture was deleted.
                    val picData = findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).tag as? PicUrlData
                    // The issuing body is not checked, so it may be sent empty; a picture still
                    // waiting for or failing upload has no remote URL and blocks submission.
                    if (findViewById<EditText>(ViewIds.riderHealthCertificateCodeEt).text.isNullOrEmpty()
                            || findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv).text.isNullOrEmpty()
                            || picData?.remote.isNullOrEmpty()) {
                        ToastManager.getInstance().show("请完善信息")
                        return@setOnClickListener
                    }
                    // The field shows unpadded values from the picker, such as month 3 and day 7.
                    // The parse accepts these because the 年, 月 and 日 characters separate the
                    // fields, and the result is sent as yyyyMMdd, where those values become 0307.
                    val parseSimpleDateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
                    val simpleDateFormat = SimpleDateFormat("yyyyMMdd", Locale.CHINA)
                    val formatDate = simpleDateFormat
                            .format(parseSimpleDateFormat
                                    .parse(
                                            findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv)
                                                    .text
                                                    .toString())
                            )
                    val certificateCode = findViewById<EditText>(ViewIds.riderHealthCertificateCodeEt).text.toString()
                    val certificateBelong = findViewById<EditText>(ViewIds.riderHealthCertificateIssuedByEt).text.toString()
                    // The check above has already returned when picData or its remote URL is null
                    // or empty.
                    val submitRiderHealthCertificateParam = SubmitRiderHealthCertificateParam(formatDate, certificateCode, picData!!.remote!!, certificateBelong)
                    // Rebuilt on every click so the dialog submits the current input
                    dialog = DialogHelper.showDualButtonDialog(
                            this,
                            "系统审核过程中（约1个工作日），暂时无法接单，是否确认上传",
                            "上传审核",
                            R.color.color_F94C09,
                            "再想想",
                            DialogInterface.OnClickListener { dialog, _ ->
                                submitCertificate(submitRiderHealthCertificateParam)
                                dialog.dismiss()
                            },
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                            })
                    dialog?.show()
                }

        // The popup and adapter are created once here and reused by initLayout, toAlbumPhotoPic
        // and toCameraTakePic.
        bottomSelectPopupWindow = BottomSelectPopup(this)
        bottomSelectMenuAdapter = object : BaseListAdapter<PicSourceItem>(this, R.layout.item_pic_camera_gallery_select_layout,
                listOf(
                        PicSourceItem.Camera,
                        PicSourceItem.Album)) {
            override fun bindItem(viewHolder: CommonViewHolder, data: PicSourceItem, position: Int, viewType: Int) {
                viewHolder.itemView.let {
                    @Suppress("RemoveExplicitTypeArguments")
                    val layoutParams = it.layoutParams as RecyclerView.LayoutParams
                            ?: RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    // Each row is forced to 60dp tall.
                    layoutParams.height = DensityUtils.dp2px(this@RiderHealthCertificateEditActivity, 60f)
                    val mMapName = it.findViewById<TextView>(R.id.item_map_name_text)
                    it.layoutParams = layoutParams
                    when (data) {
                        PicSourceItem.Camera -> run {
                            mMapName.text = "拍照"
                            // Each row's click is bound to the method that handles that source;
                            // both methods close the popup.
                            it.setOnClickListener(::toCameraTakePic)
                        }
                        PicSourceItem.Album -> run {
                            mMapName.text = "相册"
                            it.setOnClickListener(::toAlbumPhotoPic)
                        }
                    }
                }
            }
        }
        bottomSelectPopupWindow.setAdapter(bottomSelectMenuAdapter)
    }

    /**
     * The right title button opens the certificate guide page from the cached app config. When the
     * cached URL is null, the config is refreshed first.
     */
    private fun initTitleBar() {
        titleView.setTitle("健康证")
        titleView.setRightText("办证指南")
        titleView.setRightClickListener {
            val healthCardH5Url = AppConfigManager.getConfigModel()?.healthCardH5Url
            if (healthCardH5Url != null) {
                WebActivity.start(this, healthCardH5Url)
            } else {
                showLoading()
                AppConfigManager.updateAppConfig { resp ->
                    dismissLoading()
                    val configModel = resp?.data
                    val healthCardH5Url = configModel?.healthCardH5Url

                    // An empty or missing URL after the refresh shows the server's errmsg, or a
                    // generic failure text when errmsg is empty.
                    if (healthCardH5Url.isNullOrEmpty()) {
                        val msg = resp?.errmsg
                        ToastManager.getInstance().show(if (msg.isNullOrEmpty()) "获取办证指南信息失败" else msg)
                        return@updateAppConfig
                    }
                    WebActivity.start(this@RiderHealthCertificateEditActivity, resp?.data?.healthCardH5Url!!)
                }
            }
        }
    }

    /**
     * Shows the expiry date picker. The keyboards are hidden first so the popup is not covered.
     */
    private fun showAddWorkError() {
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.riderHealthCertificateCodeEt))
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.riderHealthCertificateIssuedByEt))
        val encodeSdf = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        var date: Date?
        date = if (!findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv).text.isNullOrEmpty()) {
            encodeSdf.parse(findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv).text.toString())
        } else {
            Date()
        }
        val calendar = Calendar.getInstance(Locale.CHINA)
        calendar.time = date
        val year = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based, and the picker takes months from 1 to 12.
        val month = calendar[Calendar.MONTH] + 1
        val monthDay = calendar[Calendar.DATE]
        // The selectable range runs from today to the same day three years later.
        val minDate = Calendar.getInstance(Locale.CHINA)
        val maxDate = Calendar.getInstance(Locale.CHINA)
        val minD = DatePickerPopup.DateItem(minDate.get(Calendar.YEAR),
                minDate.get(Calendar.MONTH) + 1,
                minDate.get(Calendar.DAY_OF_MONTH))

        maxDate.add(Calendar.YEAR, 3)

        val maxD = DatePickerPopup.DateItem(maxDate.get(Calendar.YEAR),
                maxDate.get(Calendar.MONTH) + 1,
                maxDate.get(Calendar.DAY_OF_MONTH))

        // The callback writes unpadded numbers with the 年, 月 and 日 characters, the same format the
        // submit button parses.
        val addWorkErrorDialog = DatePickerPopup(this, "选择到期日期", year.toString(), month.toString(), monthDay.toString(), minD, maxD, { year, month, day ->
            findViewById<TextView>(ViewIds.riderHealthCertificateExpiredTimeTv).text = "$year" + "年" + "$month" + "月" + day + "日"
        })
        addWorkErrorDialog.showAtLocation(window.decorView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Opens the camera or album popup over the whole window.
     */
    private fun initLayout() {
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.riderHealthCertificateCodeEt))
        KeyboardUtils.hideKeyboard(findViewById<EditText>(ViewIds.riderHealthCertificateIssuedByEt))
        val decorView = window.decorView
        bottomSelectPopupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * 从相册中选择图片
     */
    private fun toAlbumPhotoPic(view: View) {
        // Picks one image from external media; the result comes back to onActivityResult under
        // 2003.
        val photoPickerIntent = Intent(Intent.ACTION_PICK, null)
        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(photoPickerIntent, 2003)
        bottomSelectPopupWindow.dismiss()
    }

    /**
     * 拍照
     */
    private fun toCameraTakePic(view: View) {
        bottomSelectPopupWindow.dismissPopup()
        // Starts the multi-shot camera; handlePickedImages reads its result list and keeps only
        // the first picture.
        MultiShootCamera.start(this, 1, null)
    }

    /**
     * Pictures without a compressed file go through the compression queue; otherwise the existing
     * compressed file is uploaded directly.
     */
    private fun enqueueUpload(picUrlData: PicUrlData, thumbnailView: UploadPicView) {
        val compressData = File(picUrlData.compressLocal)
        if (!compressData.exists() || compressData.totalSpace <= 0) {
            uploadQueue.offer(CompressData(picUrlData, thumbnailView))
            // A picture queued while the loop is running is picked up by the loop already in
            // progress.
            if (uploading) {
                return
            }
            uploading = true
            // Called directly, not posted, so compression runs synchronously on the caller's
            // thread before enqueueUpload returns.
            uploadRunner.run()
        } else {
            uploadPic(picUrlData, thumbnailView)
        }
    }

    /**
     * Runs on whichever thread calls run(), which here is the thread calling enqueueUpload. The
     * head entry is removed after each compressAndQueue attempt, so a failed compression is not
     * tried again by the loop.
     */
    private val uploadRunner = Runnable {
        while (uploadQueue.size > 0) {
            val compressData = uploadQueue.peek()
            compressAndQueue(compressData.picData, compressData.thumbnailView)
            uploadQueue.poll()
            // The flag is cleared only once the queue is empty, so enqueueUpload calls made
            // meanwhile do not restart the loop.
            if (uploadQueue.size == 0) {
                uploading = false
            }
        }
    }

    /**
     * Uploads picUrlData.compressLocal. It also serves as the retry action on the status text, and
     * it returns at once when a remote URL is already set.
     */
    private fun uploadPic(picUrlData: PicUrlData, thumbnailView: UploadPicView) {
        val uploadLocalPath = picUrlData.compressLocal
        if (picUrlData.remote != null) {
            // already has uploaded
            return
        }

        // The callback carries the PicUrlData it was started for, so a late result can be matched
        // against the view's current tag.
        val task = MultipartUploadTask(PicUploadCallback(thumbnailView).apply { picData = picUrlData })
        thumbnailView.tv_upload_status
                .let {
                    it.text = "等待\n上传"
                    it.visibility = View.VISIBLE
                    thumbnailView.progressView.visibility = View.VISIBLE
                    // Taps on the status and the image stay disabled until onSuccess re-enables
                    // the image or onError re-enables the status for retry.
                    thumbnailView.tv_upload_status.isClickable = false
                    thumbnailView.img_content.isClickable = false
                }
        // The upload is sent with type 2 as an extra multipart field.
        task.addParams(mapOf(Pair("type", "2")))
        // Runs on the shared AsyncTask thread pool, so several retries can upload at the same
        // time.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                uploadLocalPath, "https://pic-upload.example/rider/uploadpic")
    }

    /**
     * Turns the picked content URI into a file path; when no path can be resolved, a toast is
     * shown and nothing is displayed.
     */
    private fun handleGalleryResult(intent: Intent) {
        val selectedImage = intent.data
        val picPath = FilePathUtils.getPath(this, selectedImage)
        if (picPath.isNullOrEmpty()) {
            ToastManager.getInstance().show("相册照片获取失败")
            return
        }
        showPicture(PicUrlData(picPath!!, null))
    }

    private fun handlePickedImages(intent: Intent) {
        // Reads the camera result list from the "picuri" extra.
        val imageList: LinkedList<PicUrlData> = LinkedList(intent.getParcelableArrayListExtra<PicUrlData>("picuri"))
        // 取第一个
        if (imageList.isNotEmpty()) {
            showPicture(imageList[0])
        }
    }

    /**
     * Swaps the placeholder for the picture, binds delete and retry to this picture, and starts
     * compression and upload.
     */
    private fun showPicture(picUrlData: PicUrlData) {
        findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).visibility = View.VISIBLE
        findViewById<View>(ViewIds.riderHealthCertificateEditPicShootIv).visibility = View.INVISIBLE
        // The preview is loaded from the original local file, not the compressed copy.
        val compressLocal = picUrlData.local
        val imageLoaderProvider = ImageLoaderProvider.get(this)
        val imgView = findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).img_content
        imageLoaderProvider.display(imgView,
                "file://$compressLocal",
                ImageOptions.getDefault().apply {
                    fitXY = false
                    circleCrop = false
                    errorResId = R.color.color_F2F2F2
                })

        findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).let { uploadPicView ->
            uploadPicView.tag = picUrlData
            // Delete clears the tag, so the submit check fails again and any upload still running
            // will not store its URL.
            uploadPicView.btn_delete_upload.setOnClickListener {
                uploadPicView.img_content.setImageDrawable(null)
                uploadPicView.tag = null
                findViewById<UploadPicView>(ViewIds.riderHealthCertificateEditPicUploadIv).visibility = View.INVISIBLE
                findViewById<View>(ViewIds.riderHealthCertificateEditPicShootIv).visibility = View.VISIBLE
            }
            // Retry reuses the compressed path already set on picUrlData.
            uploadPicView.tv_upload_status.setOnClickListener {
                uploadPic(picUrlData, uploadPicView)
            }
            enqueueUpload(picUrlData, uploadPicView)
        }
    }

    /**
     * Updates one thumbnail view from upload events and stores the returned URL on the matching
     * picture.
     */
    private class PicUploadCallback(private val view: UploadPicView) : UploadCallback {
        /**
         * Set right after construction in uploadPic; compared by identity with the view's tag in
         * onSuccess.
         */
        var picData: PicUrlData? = null

        override fun onSuccess(response: String) {
            val uploadPicModel: UploadPicModel = Gson().fromJson(response, UploadPicModel::class.java)
            val data = uploadPicModel.data
            // A response without data or a URL is handled as a failure, which shows the retry
            // text.
            if (data == null || data.url == null) {
                onError(Exception("data is empty"))
                return
            }
            // text view hide
            view.tv_upload_status.visibility = View.GONE
            // progress view hide
            view.progressView.visibility = View.GONE
            // The progress overlay is hidden here, but onError leaves it visible.
            view.img_content.isClickable = true

            // The remote URL is written into the PicUrlData held in the view's tag, which is where
            // the submit button reads it. If the picture was deleted first, the tag is null or
            // holds another picture, and the URL is dropped.
            val picUrlData = view.tag as? PicUrlData
            if (picUrlData === picData) {
                picUrlData?.remote = data.url
            }
            Log.i("UploadPic", "onSuccess : ${data.url}")
        }

        /**
         * The status text becomes a retry button; its click listener, set in showPicture, calls
         * uploadPic again.
         */
        override fun onError(e: Exception) {
            view.tv_upload_status.let {
                it.text = "点击\n重试"
                it.isClickable = true
            }
        }

        override fun onFinish() {
        }

        /**
         * The overlay shrinks from the top as progress grows, and the status text shows the
         * percentage.
         */
        override fun onProgress(progress: Int) {
            view.progressView.post {
                (view.progressView.layoutParams as RelativeLayout.LayoutParams).let {
                    // With a view height of 200, a top margin of 20 and progress 30, the height
                    // becomes 180 × 70 / 100 = 126.
                    it.height = Math.round((view.measuredHeight - it.topMargin).toFloat() * (100 - progress) / 100)
                    view.progressView.layoutParams = it
                }

            }
            view.tv_upload_status.text = "$progress%"
        }
    }

    /**
     * Sends the certificate while a loading indicator is shown; only errno 0 counts as success.
     */
    private fun submitCertificate(request: SubmitRiderHealthCertificateParam) {
        showLoading()
        SubmitRiderHealthCertificateTask.submit(request) { model ->
            dismissLoading()
            // On success the rider info is refreshed before the screen closes with RESULT_OK. A
            // null model or a nonzero errno shows errmsg, or a network-failure text.
            if (model?.errno != null && model.errno == 0) {
                ToastManager.getInstance().show("上传成功")
                RiderManager.getInstance().updateRiderInfo()
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                ToastManager.getInstance().show(model?.errmsg ?: "网络请求失败")
            }
        }
    }

    /**
     * Returns whether compression produced a file; uploadRunner ignores the result and drops the
     * entry either way.
     */
    private fun compressAndQueue(picUrlData: PicUrlData, thumbnailView: UploadPicView): Boolean {
        val picLocation = saveCompressedImage(picUrlData)
        val picCompressed = !TextUtils.isEmpty(picLocation)
        if (picCompressed) {
            picUrlData.compressLocal = picLocation
            // On the main thread this runs immediately, so the upload starts before the runner
            // removes the entry.
            runOnUiThread {
                uploadPic(picUrlData, thumbnailView)
            }
        }
        return picCompressed
    }

    /**
     * Returns the path of a JPEG of at most 512 KiB, or an empty string when decoding or writing
     * fails.
     */
    private fun saveCompressedImage(picUrlData: PicUrlData): String {
        val path = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // The name uses the last eight digits of the current time, so 1234567890123 gives
        // sf_shoot_67890123.jpg.
        val name = "/sf_shoot_${System.currentTimeMillis() % 100000000}.jpg"
        val picPath = path.toString() + name
        val opts = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(picUrlData.local, opts)

        val angle = readExifRotation(picUrlData.local)

        // Integer ratios of image size to screen size. For a 4000×3000 image on a 1080×1920
        // screen, 4000/1080 = 3 and 3000/1920 = 1, so the sample size is 3; a result below 2 keeps
        // full size.
        val rate1 = opts.outWidth / DisplayUtils.getScreenWidth(this)
        val rate2 = opts.outHeight / DisplayUtils.getScreenHeight(this)
        val rate = max(rate1, rate2)
        opts.inJustDecodeBounds = false
        opts.inSampleSize = if (rate > 1) rate else 1

        // The first decode only filled outWidth and outHeight; this one loads pixels at the chosen
        // sample size.
        var b = BitmapFactory.decodeFile(picUrlData.local, opts) ?: return ""
        b = rotateBitmap(b, angle)
        val outputStream = ByteArrayOutputStream()
        b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
        var para = 100
        // 图片最大 512k,
        while (outputStream.toByteArray().size > 1024 * 512) {
            outputStream.reset()
            para -= 5
            b.compress(Bitmap.CompressFormat.JPEG, para, outputStream)
        }
        // The encoded bytes are already in outputStream, so the bitmap can be released before the
        // file is written.
        b.recycle()
        try {
            // use closes the file stream even when the write throws; any exception makes the
            // method return an empty string.
            val fops = FileOutputStream(picPath)
            fops.use {
                fops.write(outputStream.toByteArray())
                fops.flush()
            }
            outputStream.close()
        } catch (e: Exception) {
            return ""
        }
        return picPath
    }

    /**
     * Rotates with bilinear filtering. When memory runs out, the unrotated bitmap is returned
     * instead.
     */
    private fun rotateBitmap(b: Bitmap, degrees: Int): Bitmap {
        var b2: Bitmap? = null
        val m = Matrix()
        m.postRotate(degrees.toFloat())
        try {
            b2 = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
        } catch (ex: OutOfMemoryError) {
            // We have no memory to rotate. Return the original bitmap.
        }
        if (b2 == null) {
            b2 = b
        }
        // createBitmap may return the same object for a 0° rotation, and recycling it then would
        // free the bitmap being returned.
        if (b != b2) {
            b.recycle()
        }
        return b2
    }

    /**
     * Maps the EXIF orientation to clockwise degrees. Flipped orientations, a missing tag or a
     * read error all give 0.
     */
    private fun readExifRotation(pathName: String): Int {
        val orientation = try {
            ExifInterface(pathName).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            e.printStackTrace()
            return 0
        }

        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1234 carries the camera's picture list and 2003 the gallery pick. The result code is not
        // checked; a null Intent is ignored.
        if (requestCode == 1234) {
            if (data != null) {
                handlePickedImages(data)
            }
        } else if (requestCode == 2003) {
            if (data != null) {
                handleGalleryResult(data)
            }
        }
    }

    /**
     * Drops pending compression entries; uploads already running on the thread pool are not
     * cancelled here.
     */
    override fun onDestroy() {
        uploadQueue.clear()
        super.onDestroy()
    }
}
