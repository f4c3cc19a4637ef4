/*
 * Full-screen dialog that shows the rider's health certificate state and opens either the
 * certificate detail screen or the certificate edit screen. Views are bound once when the dialog
 * is constructed, so the label reflects the rider model at that moment.
 */
package com.solrodor.knight.my.ui

import android.app.Dialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.solrodor.knight.R
import com.solrodor.knight.ResourceIds
import com.solrodor.knight.managers.RiderManager

class RiderSkillDialog(val activity: AppCompatActivity) : Dialog(activity, R.style.Dialog) {

    init {
        initViews()
    }

    private fun initViews() {
        setContentView(R.layout.dialog_way_of_get_rider_skill)
        val window = window
        // The window attributes are copied, set to match the parent in both directions and written
        // back, so the dialog fills the screen.
        val wl = window.attributes
        window.setGravity(Gravity.CENTER)
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT
        wl.height = ViewGroup.LayoutParams.MATCH_PARENT
        window.attributes = wl

        findViewById<ImageView>(ResourceIds.ViewIds.waysOfGetRiderSkillCloseIv).setOnClickListener { dismiss() }
        val riderInfoModel = RiderManager.getInstance().riderInfoModel
        // A null rider model counts as not uploaded, so the label falls back to the upload prompt.
        findViewById<TextView>(ResourceIds.ViewIds.healthStateTv).text = if (riderInfoModel != null
                && riderInfoModel.getHealth_card_status()) "已上传" else "立即上传"

        findViewById<TextView>(ResourceIds.ViewIds.healthStateTv).setOnClickListener {
            // The model is read again here, so the screen that opens follows the status at tap
            // time, even if the label is older.
            val currentModel = RiderManager.getInstance().riderInfoModel
            if (currentModel != null
                    && currentModel.getHealth_card_status()) {
                RiderHealthCertificateDetailActivity.start(activity)
            } else {
                RiderHealthCertificateEditActivity.start(activity)
            }

            dismiss()
        }
    }

}
