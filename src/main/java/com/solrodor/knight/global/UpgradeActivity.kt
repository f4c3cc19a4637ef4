/*
 * Runs an in-app upgrade: a statically held context launches a screen that asks the user to
 * upgrade, then downloads a package and hands it to the system installer. startUpgrade does
 * nothing unless bindAppContext or setAppContext was called first. onCreate builds a progress
 * dialog and either a two-button prompt (when cancelling is allowed) or a single-button one. The
 * upgrade button shows the progress dialog and calls downloadApk, whose callbacks report
 * percentages to DialogHelper and finish the activity on success or error. All three dialog fields
 * are dismissed and cleared in onDestroy.
 */
package com.solrodor.knight.global

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.solrodor.base.ui.LifecycleCallback
import com.solrodor.commonui.toast.ToastManager
import com.solrodor.commonui.dialog.DialogHelper
import com.solrodor.knight.DeviceInfo
import com.solrodor.knight.R
import com.solrodor.knight.SFKnightApplication
import com.solrodor.knight.base.BaseActivity
import com.solrodor.knight.net.NetworkAPIs
import com.solrodor.knight.services.DownloadTask
import java.io.File

class UpgradeActivity : BaseActivity<LifecycleCallback>() {

    /**
     * Created in onCreate; the upgrade button handlers call show on it before the download starts.
     */
    private var downloadDialog: Dialog? = null
    private var forcedUpgradeDialog: Dialog? = null
    private var optionalUpgradeDialog: Dialog? = null

    override fun createPresenterProxy(): LifecycleCallback? {
        return null
    }

    /**
     * Left empty so the back key cannot leave the upgrade flow; only the dialog buttons and the
     * download callbacks finish this activity.
     */
    override fun onBackPressed() {
        // do not finish upgrade activity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = getIntent()

        val url = intent.getStringExtra(KEY_URL)
        val title = intent.getStringExtra(KEY_TITLE)
        val content = intent.getStringExtra(KEY_CONTENT)
        val totalSize = intent.getStringExtra(KEY_TOTAL_SIZE)
        // This defaults to false, so a missing extra leads to the forced, single-button prompt.
        val allowCancel = intent.getBooleanExtra(KEY_ALLOW_CANCEL, false)

        if (downloadDialog == null) {
            // Newlines in the content are turned into <br> tags before the text is handed to the
            // dialog.
            downloadDialog = DialogHelper.showUpgradeDialog(this,
                    title, content.replace("\n", "<br>"), totalSize, null)
        }

        var upgradeDialog: Dialog? = null

        if (allowCancel) {
            if (optionalUpgradeDialog == null) {
                optionalUpgradeDialog = DialogHelper.showTitledDualButtonDialog(this,
                        title, content.replace("\n", "<br>"),
                        "立即升级", R.color.color_E7091D,
                        "取消", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    downloadDialog?.show()

                    // The url is passed on exactly as read from the intent; downloadApk itself
                    // returns early on empty or non-http values.
                    downloadApk(url)
                }, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // Cancel closes the whole activity, not just the dialog, because the screen
                    // has nothing else to show.
                    finish()
                })

                (optionalUpgradeDialog!!.findViewById<View>(R.id.content) as TextView).gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL

                // Both flags are turned off so that neither an outside tap nor the back key can
                // close the prompt without a choice being made.
                optionalUpgradeDialog!!.setCanceledOnTouchOutside(false)
                optionalUpgradeDialog!!.setCancelable(false)
            }

            upgradeDialog = optionalUpgradeDialog
        } else {
            if (forcedUpgradeDialog == null) {
                forcedUpgradeDialog = DialogHelper.showTitledSingleButtonDialog(this,
                        title, content.replace("\n", "<br>"),
                        "立即升级", R.color.color_e7091d, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()

                    downloadDialog!!.show()

                    downloadApk(url)
                })


                (forcedUpgradeDialog!!.findViewById<View>(R.id.content) as TextView).gravity = Gravity.LEFT or Gravity.CENTER_VERTICAL

                forcedUpgradeDialog!!.setCanceledOnTouchOutside(false)
                forcedUpgradeDialog!!.setCancelable(false)
            }

            upgradeDialog = forcedUpgradeDialog
        }

        // The guard avoids calling show on a dialog that is already visible.
        if (upgradeDialog != null && !upgradeDialog!!.isShowing) {
            upgradeDialog!!.show()
        }
    }

    private fun downloadApk(url: String) {
        // An empty address, or one not starting with "http", is dropped silently; the prefix check
        // also admits https.
        if (TextUtils.isEmpty(url)) return

        if (!url.startsWith("http")) return

        val upgradePath = DeviceInfo.getUpgradePath()
        Log.e("downloading", upgradePath)

        val dir = File(upgradePath)
        if (!dir.exists()) {
            Log.e("downloading", "" + dir.mkdirs())
        }

        // The file name is fixed, so any earlier download at this path is deleted and the task
        // writes a fresh file.
        val apkFile = File(upgradePath + "/knight.apk")
        if (apkFile.exists()) {
            apkFile.delete()
        }

        val downloadTask = DownloadTask(url, apkFile, NetworkAPIs.getCommonParams(), object : DownloadTask.DownloadListener {

            // The activity finishes first, and the installer is then started from the application
            // context. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
            // non-activity context.
            override fun onSuccess() {
                finish()
                ToastManager.getInstance().show("下载成功")

                val intent = Intent()
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.action = Intent.ACTION_VIEW

                // The downloaded file is handed to the installer through a file URI with the
                // package-archive MIME type.
                intent.setDataAndType(Uri.fromFile(apkFile),
                        "application/vnd.android.package-archive")

                SFKnightApplication.stateAccessor.appContext.startActivity(intent)
            }

            override fun onProgress(percentage: Int) {
                DialogHelper.updateProgress(percentage)
            }

            // Any failure shows a toast and closes the screen; nothing here retries the download.
            override fun onError(e: Exception) {

                ToastManager.getInstance().show("下载失败")

                finish()
            }
        })

        downloadTask.execute()
    }

    /**
     * Each dialog is dismissed and nulled so that none outlives the window it was created for.
     */
    override fun onDestroy() {
        super.onDestroy()

        if (downloadDialog != null) {
            downloadDialog!!.dismiss()
            downloadDialog = null
        }

        if (forcedUpgradeDialog != null) {
            forcedUpgradeDialog!!.dismiss()
            forcedUpgradeDialog = null
        }

        if (optionalUpgradeDialog != null) {
            optionalUpgradeDialog!!.dismiss()
            optionalUpgradeDialog = null
        }
    }

    companion object {

        /**
         * Whatever context is bound stays in this static field until it is cleared or replaced.
         * startUpgrade uses it both to build the intent and to launch it.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        fun getAppContext(): Context? {
            return appContext
        }

        fun setAppContext(context: Context?) {
            appContext = context
        }

        fun clearAppContext() {
            setAppContext(null)
        }

        fun bindAppContext(context: Context) {
            setAppContext(context)
        }

        private val KEY_URL = "key_url"
        private val KEY_TITLE = "key_title"
        private val KEY_CONTENT = "key_content"
        private val KEY_TOTAL_SIZE = "key_totalsize"
        private val KEY_ALLOW_CANCEL = "key_allowcancel"

        fun startUpgrade(url: String, title: String, content: String,
                         totalSize: String, allowCancel: Boolean) {
            // Without a bound context, the request is dropped with no error.
            if (getAppContext() == null) return

            val intent = Intent(getAppContext(), UpgradeActivity::class.java)

            intent.putExtra(KEY_TITLE, title)
            intent.putExtra(KEY_URL, url)
            intent.putExtra(KEY_CONTENT, content)
            intent.putExtra(KEY_TOTAL_SIZE, totalSize)
            intent.putExtra(KEY_ALLOW_CANCEL, allowCancel)

            getAppContext()?.startActivity(intent)
        }
    }
}
