/*
 * Checks a scanned QR string and opens the arrange screen for its shop, or shows an error toast.
 */
package com.solrodor.knight.arrange.scan

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.knight.arrange.ui.ArrangeActivity

fun openFromScan(activity: AppCompatActivity, data: Intent) {
    // A missing "extra" makes uri null, so the error toast shows.
    val uri = data.getStringExtra("extra")?.let { Uri.parse(it) }
    //验证scheme host params
    if (uri != null && "sfickn" == uri.scheme
            && "arrange" == uri.host && !TextUtils.isEmpty(uri.getQueryParameter("shopid"))
            && !TextUtils.isEmpty(uri.getQueryParameter("shopname"))) {
        ArrangeActivity.start(activity, uri.getQueryParameter("shopid")!!, uri.getQueryParameter("shopname")!!, if (uri.getQueryParameter("type") == null || "" == uri.getQueryParameter("type")) "1" else uri.getQueryParameter("type")!!)
    } else {
        ToastManager.getInstance().show("二维码错误！")
    }
}
