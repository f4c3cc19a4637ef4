package com.solrodor.multishootcamera

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.solrodor.multishootcamera.cameraview.CameraPreview
import com.solrodor.multishootcamera.model.PicUrlData
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.LinkedList

/**
 * Takes "shoot_count_required" pictures with the camera (android.hardware.Camera) and returns
 * them, after the ones passed in "exist_pic", as the "picuri" list with RESULT_OK. Each shot is
 * written to a file and handed to onPictureTaken, the path the shutter callback feeds.
 */
class CameraActivity : Activity(), CameraPreview.Callback {

    private lateinit var preview: CameraPreview
    private lateinit var countText: TextView
    private var camera: Camera? = null
    private var requiredCount = MultiShootConstants.defaultCount
    private val pics = ArrayList<PicUrlData>()
    private var takenCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requiredCount = intent.getIntExtra("shoot_count_required", MultiShootConstants.defaultCount)
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("exist_pic") as? LinkedList<PicUrlData>)?.let { pics.addAll(it) }

        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        preview = CameraPreview.create(this, root)
        preview.setCallback(this)

        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(30, 30, 30, 30)
        val cancel = Button(this)
        cancel.text = "取消"
        cancel.setOnClickListener { finish() }
        countText = TextView(this)
        countText.setTextColor(Color.WHITE)
        countText.gravity = Gravity.CENTER
        val shutter = Button(this)
        shutter.text = "拍照"
        shutter.setOnClickListener { takePicture() }
        val done = Button(this)
        done.text = "完成"
        done.setOnClickListener { finishWithPictures() }
        bar.addView(cancel)
        bar.addView(countText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(shutter)
        bar.addView(done)
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setContentView(root)
        updateCount()
    }

    override fun onResume() {
        super.onResume()
        if (camera == null && Camera.getNumberOfCameras() > 0) {
            try {
                camera = Camera.open()
                camera?.setDisplayOrientation(90)
                startPreview()
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("无法获取照相机")
            }
        }
    }

    override fun onPause() {
        camera?.let {
            it.stopPreview()
            it.release()
        }
        camera = null
        super.onPause()
    }

    override fun onSurfaceChanged() {
        startPreview()
    }

    private fun startPreview() {
        val cam = camera ?: return
        if (!preview.ready()) return
        try {
            cam.setPreviewTexture(preview.output() as SurfaceTexture)
            cam.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun takePicture() {
        val cam = camera ?: return
        try {
            cam.takePicture(null, null, Camera.PictureCallback { data, c ->
                val file = File(getExternalFilesDir(null) ?: filesDir,
                        "${System.currentTimeMillis()}_${MultiShootConstants.picFileName}")
                FileOutputStream(file).use { it.write(data) }
                c.startPreview()
                onPictureTaken(file)
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * One picture taken; the required count reached returns the list.
     */
    fun onPictureTaken(file: File) {
        pics.add(PicUrlData(file.absolutePath, null))
        takenCount++
        updateCount()
        if (takenCount >= requiredCount) {
            finishWithPictures()
        }
    }

    private fun updateCount() {
        countText.text = "$takenCount/$requiredCount"
    }

    private fun finishWithPictures() {
        if (pics.isEmpty()) {
            finish()
            return
        }
        val data = Intent()
        data.putParcelableArrayListExtra("picuri", pics)
        setResult(RESULT_OK, data)
        finish()
    }
}
