/*
 * Inflates a single uploaded-picture tile and exposes its image, progress view, status text and
 * delete button as public fields, so callers set the picture, upload state and delete handling
 * directly.
 */
package com.solrodor.knight.order.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.solrodor.knight.R

class UploadPicView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Each field is assigned once in init, right after inflation.
     */
    val img_content: ImageView
    val progressView: View
    val tv_upload_status: TextView
    val btn_delete_upload: ImageView

    init {
        View.inflate(context, R.layout.upload_pic_view, this)
        img_content = findViewById(R.id.img_content)
        progressView = findViewById(R.id.progressView)
        tv_upload_status = findViewById(R.id.tv_upload_status)
        btn_delete_upload = findViewById(R.id.btn_delete_upload)
    }

}
