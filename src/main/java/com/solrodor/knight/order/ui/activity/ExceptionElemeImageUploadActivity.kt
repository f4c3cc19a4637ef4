/*
 * Lets the user take one photo for an order, upload it, and then submit the returned remote URL
 * for that order. The camera result arrives in onActivityResult, which previews a downsampled,
 * rotated bitmap and passes the file path to processPicture. processPicture switches the empty,
 * uploading, failure and retake views through an UploadListener. uploadImage runs a
 * MultipartUploadTask on the thread pool and turns its callbacks into calls on that listener. Only
 * a successful upload sets mRemoteUrl and enables commit, and committing on errno 0 opens the
 * success screen and finishes.
 */
package com.solrodor.knight.order.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.AsyncTask
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.gson.Gson
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.dns.RequestManager
import com.solrodor.knight.R
import com.solrodor.knight.base.BaseTitleActivity
import com.solrodor.knight.global.AppEvent
import com.solrodor.knight.managers.BusMessageManager
import com.solrodor.knight.models.ElemeNewFinishTimeModel
import com.solrodor.knight.models.Order
import com.solrodor.knight.models.UploadPicModel
import com.solrodor.knight.multishootcamera.MultipartUploadTask
import com.solrodor.knight.multishootcamera.UploadCallback
import com.solrodor.knight.net.KnightOnSubscriberListener
import com.solrodor.knight.net.MotherModel
import com.solrodor.knight.order.task.SinglePicSubmitTask
import com.solrodor.knight.order.widget.ImageUploadingView
import com.solrodor.multishootcamera.CameraLauncher
import com.solrodor.multishootcamera.UploadListener
import com.solrodor.multishootcamera.image.ImageRotator
import com.solrodor.multishootcamera.model.PicUrlData
import com.solrodor.widget.loadingstate.LoadingStateLayout
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedList

class ExceptionElemeImageUploadActivity: BaseTitleActivity<LifecycleCallback>() {
    lateinit var mIvPic: ImageView
    lateinit var mRlEmpty: RelativeLayout
    lateinit var mRlFail: RelativeLayout
    lateinit var mUploadingView: ImageUploadingView
    lateinit var mReTakePic: TextView
    lateinit var mCommit: LoadingStateLayout

    lateinit var mOrder: Order
    /**
     * onActivityResult sets mLocalImgPath before the first upload starts, and only a successful
     * upload callback sets mRemoteUrl. Reading either one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mLocalImgPath: String
    lateinit var mRemoteUrl: String

    companion object {
        fun start(activity: Activity, order: Order) {
            val intent = Intent(activity, ExceptionElemeImageUploadActivity::class.java)
            // The cast picks the Serializable overload of putExtra, and initData casts the "order"
            // extra back to Order.
            intent.putExtra("order", order as Serializable)
            activity.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_exception_eleme_image_upload
    }

    override fun createPresenter(): LifecycleCallback? {
        return null
    }

    override fun initData() {
        mOrder = intent.getSerializableExtra("order") as Order
        titleView.setTitleText("上传照片")
        mIvPic = findViewById<ImageView>(R.id.iv_pic)
        mRlEmpty = findViewById<RelativeLayout>(R.id.rl_empty)
        mRlFail = findViewById<RelativeLayout>(R.id.rl_fail)
        mUploadingView = findViewById<ImageUploadingView>(R.id.uploading_view)
        mReTakePic = findViewById<TextView>(R.id.tv_ReTakePic)
        mCommit = findViewById<LoadingStateLayout>(R.id.loading_state_commit)

        // The screen starts with only the empty panel visible, and commit stays disabled until an
        // upload succeeds.
        mRlEmpty.visibility = View.VISIBLE
        mRlFail.visibility = View.GONE
        mUploadingView.visibility = View.GONE
        mReTakePic.visibility = View.GONE
        mCommit.isEnabled = false

        // Retry the upload of the last taken picture
        mRlFail.setOnClickListener {
            // This panel only becomes visible through onCancel, which runs after an upload has
            // started, so mLocalImgPath is already set here.
            processPicture(mLocalImgPath)
        }
        mRlEmpty.setOnClickListener {
            // Requests one picture with request code 1. The result comes back in onActivityResult.
            CameraLauncher.startCameraForResult(this@ExceptionElemeImageUploadActivity, 1, LinkedList())
        }
        mReTakePic.setOnClickListener {
            CameraLauncher.startCameraForResult(this@ExceptionElemeImageUploadActivity, 1, LinkedList())
        }
        mCommit.setMOnStateClickListener(object : LoadingStateLayout.OnStateClickListenerDefaults {
            // onRetry is the click that submits. mCommit is only enabled after a successful
            // upload, so mRemoteUrl is initialised whenever this runs.
            override fun onRetry(view: View) {
                val subscriber = object : KnightOnSubscriberListener<ElemeNewFinishTimeModel>() {
                    override fun onfailure(t: Throwable?) {
                        mCommit.hideLoading()
                    }

                    override fun onsuccess(model: MotherModel<ElemeNewFinishTimeModel>?) {
                        mCommit.hideLoading()
                        val dialog: Dialog
                        // A null model and a non-zero errno each build a dialog that is shown at
                        // the end of the method.
                        if (model == null) {
                            dialog = DialogHelper.showTitledSingleButtonDialog(
                                    this@ExceptionElemeImageUploadActivity,
                                    "上报失败", "返回空数据", "知道了", 0,
                                    DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface?.dismiss() })
                        } else {
                            if (model.errno == 0) {
                                if (model.errno == 0) {
                                    val expectFinishTime = model.data.expect_finish_time
                                    // expect_finish_time is in seconds, which is why it is
                                    // multiplied by 1000 for Date. It is shown as hours and
                                    // minutes in the default time zone.
                                    val text = "考核时间更新至 " + SimpleDateFormat("HH:mm").format(Date(1000 * expectFinishTime.toLong()))
                                    val ssb = SpannableStringBuilder(text)
                                    val color = ForegroundColorSpan(resources.getColor(R.color.color_00c289))
                                    // The colour starts at index 7, just after the seven-character
                                    // prefix, so it covers the space and the time. The bold span
                                    // and the 18 dip size span (true means dip) cover the whole
                                    // text.
                                    ssb.setSpan(color, 7, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                    val typeface = StyleSpan(Typeface.BOLD)
                                    ssb.setSpan(typeface, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                    val sizeSpan = AbsoluteSizeSpan(18, true)
                                    ssb.setSpan(sizeSpan, 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                                    val assessmentTime = mOrder.assessment_time
                                    val description: String
                                    if (assessmentTime != null) {
                                        // Dividing the difference in seconds by 60 gives minutes,
                                        // e.g. 1,800 becomes 30. When assessment_time is null the
                                        // description stays empty.
                                        val delayTime = (expectFinishTime - assessmentTime) / 60
                                        description = "增加时间" + delayTime + "分钟"
                                    } else {
                                        description = ""
                                    }
                                    // Passes false so the success screen hides its bottom text.
                                    // The bus event then closes the exception screen before this
                                    // one finishes.
                                    ExceptionElemeUploadSuccessActivity.start(
                                            this@ExceptionElemeImageUploadActivity,
                                            ssb, description, false)
                                    BusMessageManager.getInstance().notify(AppEvent.EventType.ORDERELEMEEXCEPTIONACTIVITY_CLOSE)
                                    this@ExceptionElemeImageUploadActivity.finish()
                                }
                                // Returning here skips dialog.show(), because no dialog is
                                // assigned on the success path.
                                return
                            } else {
                                dialog = DialogHelper.showTitledSingleButtonDialog(
                                        this@ExceptionElemeImageUploadActivity,
                                        "上报失败", model.errmsg, "知道了", 0,
                                        DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface?.dismiss() })
                            }
                        }

                        dialog.show()
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // The loading state is cleared here as well as in onsuccess and onfailure,
                        // so it ends whichever callback fires.
                        mCommit.hideLoading()
                    }
                }
                subscriber.setToastStrategyListener(KnightOnSubscriberListener.ToastStrategyListener<ElemeNewFinishTimeModel> { })
                // Sends the order id together with the uploaded remote URL.
                RequestManager.getInstance().submit(SinglePicSubmitTask(mOrder.order_id, mRemoteUrl)).subscribe(subscriber)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code is not checked, so any RESULT_OK result is read as the camera's
        // "picuri" list. Only its first entry is used, matching the single picture requested.
        if (resultCode == RESULT_OK) {
            val list = data?.getSerializableExtra("picuri") as ArrayList<PicUrlData>
            val first = list[0]
            // Only the preview is downsampled; the upload reads the original file at first.local.
            val bitmap = decodeSampledBitmap(first.local)
            mLocalImgPath = first.local
            mIvPic.setImageBitmap(bitmap)
            mRlEmpty.visibility = View.GONE
            processPicture(first.local)
        }
    }

    /**
     * Scales both sides against the larger requested side. Example with reqWidth 1200 and
     * reqHeight 800: biggerSide is 1200, and a 4000×3000 image gives round(2.5)=3 and
     * round(3.33)=3, so the result is 3. An image within the bounds gets 1.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val heightRatio: Int
            val widthRatio: Int
            val biggerSide = if (reqHeight > reqWidth) reqHeight else reqWidth
            heightRatio = Math.round(height / biggerSide.toFloat())
            widthRatio = Math.round(width / biggerSide.toFloat())
            inSampleSize = if (heightRatio > widthRatio) heightRatio else widthRatio
        }
        return inSampleSize
    }

    /**
     * First decodes bounds only to read the image size, then decodes with that sample size.
     * ImageRotator then rotates the result.
     */
    fun decodeSampledBitmap(file: String): Bitmap? {
        val rotator = ImageRotator(file)
        val option = BitmapFactory.Options()
        option.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file, option)
        val initSize = calculateInSampleSize(option, 1200, 800)
        option.inJustDecodeBounds = false
        option.inSampleSize = initSize
        val bm = BitmapFactory.decodeFile(file, option)
        return rotator.rotate(bm)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Maps each upload stage onto panel visibility and whether commit is enabled.
     */
    private fun processPicture(filePaths: String) {
        uploadImage(filePaths, object : UploadListener {
            override fun onStart() {
                mUploadingView.visibility = View.VISIBLE
                mRlFail.visibility = View.GONE
                mCommit.isEnabled = false
            }

            override fun onProgress(progress: Int) {
                mUploadingView.setProgress(progress)
            }

            override fun onSuccess(s: String) {
                mUploadingView.visibility = View.GONE
                mRlFail.visibility = View.GONE
                mCommit.isEnabled = true
                mReTakePic.visibility = View.VISIBLE
                // Storing the URL here, together with enabling commit, is what makes onRetry able
                // to submit.
                mRemoteUrl = s
            }

            // This is reached through the task's onFinish. It hides the progress and failure views
            // and leaves the commit state unchanged.
            override fun onError() {
                mUploadingView.visibility = View.GONE
                mRlFail.visibility = View.GONE
            }

            @SuppressLint("SetTextI18n")
            override fun onCancel() {
                mUploadingView.visibility = View.GONE
                mRlFail.visibility = View.VISIBLE
                mReTakePic.visibility = View.VISIBLE
                mCommit.isEnabled = false
            }

        })
    }

    /**
     * Translates UploadCallback into UploadListener: onFinish goes to onError, onError goes to
     * onCancel, and progress and success pass straight through.
     */
    private fun uploadImage(picturePath: String?, listener: UploadListener) {
        val uploadTask = MultipartUploadTask(object : UploadCallback {
            override fun onFinish() {
                listener.onError()
            }

            override fun onProgress(progress: Int) {
                listener.onProgress(progress)
            }

            override fun onError(e: Exception) {
                listener.onCancel()
            }

            override fun onSuccess(result: String) {
                val taskModel = Gson().fromJson<UploadPicModel>(result, UploadPicModel::class.java)
                // A response that is missing data or url goes through onError, so it is handled
                // the same way as a transport failure.
                if (taskModel.data != null && taskModel.data.url != null) {
                    listener.onSuccess(taskModel.data.url ?: "")
                } else {
                    onError(Exception("data is empty"))
                }
            }

        })
        // onStart runs before the task is launched, so the uploading view shows first. The task's
        // parameters are the file path followed by the URL.
        listener.onStart()
        val urlString = "https://pic-upload.example/rider/uploaddeliveredpic"
        // THREAD_POOL_EXECUTOR lets this task run in parallel instead of queueing on AsyncTask's
        // serial default.
        uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, picturePath, urlString)
    }
}
