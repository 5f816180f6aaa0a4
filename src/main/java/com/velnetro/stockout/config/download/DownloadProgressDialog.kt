/*
 * Shows a dialog that downloads an update package from the url argument, displays progress and
 * starts installation when done. onViewCreated binds the views, then either restores a finished
 * download recorded in the "InstallDataCache" preference for this dialog's uuid or starts a new
 * one. The request's callbacks switch the status line between downloading, completed and failed
 * (tap to retry). downloadTask is non-null only while a download runs, which keeps a second
 * download from starting in parallel.
 */
package com.velnetro.stockout.config.download

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import com.velnetro.base.R
import app.install.ApkInstaller
import app.prefs.PreferenceStore
import app.net.BaseRequest
import app.download.DownloadRequest
import app.download.files.AppFileStore
import app.json.JsonBuilder
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONObject

class DownloadProgressDialog : DialogFragment() {
    /**
     * Arguments are read lazily; missing values become "" or false.
     */
    private val version by lazy {
        arguments?.getString("version") ?: ""
    }
    val uuid by lazy {
        arguments?.getString("uuid") ?: ""
    }
    private val url by lazy {
        arguments?.getString("url") ?: ""
    }
    private val isForce by lazy {
        arguments?.getBoolean("force") ?: false
    }

    var installBtn: TextView? = null
    var title: TextView? = null
    var updateProgress: ProgressBar? = null
    var updateInfo: TextView? = null
    var updatePrecent: TextView? = null
    var updateEnd: TextView? = null
    var updateClose: TextView? = null
    var downloadTask: DownloadRequest? = null
    var apk: String? = null

    private fun startDownload() {
        if (context == null) return
        if (downloadTask != null) return

        val request = DownloadRequest(url, AppFileStore(context!!.applicationContext), { downloaded, total, done ->
            updateProgress?.max = 100
            // Percentage of bytes received, truncated: 5 MB of 20 MB gives 0.25 * 100 = 25.
            val currentProgress = ((downloaded.toDouble() / total) * 100).toInt()
            updateProgress?.progress = currentProgress
            updateInfo?.text = "$currentProgress% "
            updatePrecent?.text = "$currentProgress% "

            val message = "progress :${currentProgress}% ${formatMegabytes(downloaded)}/${formatMegabytes(total)}"
        })

        // Failures are shown only through the status line set by showFailed.
        request.disableErrorToast()

        request.cancelAction = {
            showFailed()
        }

        // Resets the view for a fresh attempt: install disabled, progress 0, status "downloading"
        // with a click listener that does nothing.
        request.startAction = {
            installBtn?.isEnabled = false
            updateInfo?.text = "${0}% ${0}/${0}"
            updateProgress?.progress = 0
            updateEnd?.text = "下载中"
            updateEnd?.setTextColor(resources.getColor(R.color.text_color_1))
            updateEnd?.setOnClickListener(NoOpClickListener)
        }

        // Stores {uuid, apkPath, state: 1} so that loadCachedState can skip a repeat download,
        // then installs at once; a missing output becomes an empty path.
        request.successCallback = { response ->
            apk = response.value()?.output ?:""
            showCompleted()
            val state = JsonBuilder.build("uuid" to uuid,"apkPath" to apk, "state" to 1)
            PreferenceStore.putString("InstallDataCache",state.toString())
            val message = "save download state ," +
                    "uuid : $uuid " +
                    ", apkPath : $apk"
            installApk()
        }

        request.errorCallback = {
            showFailed()
        }

        // Assigned before scheduling so any later startDownload call returns early until
        // completion or failure clears it.
        downloadTask = request
        request.schedule()
    }

    private fun installApk() {
        val message = "start install , local uuid : $uuid"
        ApkInstaller.installApk(this, File(apk))
    }

    private fun formatMegabytes(bytes: Long): String {
        // Example: 1572864 bytes / 1048576 = 1.5, rounded half-up to two places, gives "1.50M".
        val megabytes = 1024 * 1024.0
        val result = bytes.toDouble() / megabytes
        val bd = BigDecimal(result)
        val newScale = bd.setScale(2, RoundingMode.HALF_UP)
        return "${newScale}M"
    }

    /**
     * Returns 1 and sets apk only when the cached JSON has this dialog's uuid, state 1 and a
     * non-empty apkPath; bad JSON or a missing key throws, is caught and yields 0.
     */
    private fun loadCachedState(): Int {
        try {
            val cache = PreferenceStore.getString("InstallDataCache", null)

            val oldCache: JSONObject? = if (cache != null) {
                JSONObject(cache)
            } else {
                null
            }
            if (oldCache == null) {
                return 0
            }
            val info = "loadCachedState :$oldCache"

            val cachedUuid = oldCache.getString("uuid")
            val cachedApkPath = oldCache.getString("apkPath")
            val cachedState = oldCache.getInt("state")
            if (cachedUuid != uuid || cachedState != 1 || TextUtils.isEmpty(cachedApkPath)) {
                return 0
            } else {
                apk = cachedApkPath
            }
            return cachedState
        } catch (e: Exception) {
            e.printStackTrace()
            return 0
        }
    }

    private fun showCompleted() {
        updateProgress?.progress = 100
        updateInfo?.text = "100%"
        updatePrecent?.text = "100%"
        installBtn?.isEnabled = true
        // Clearing the task lets the close button and onCancel skip cancelling, and allows a later
        // start.
        downloadTask = null
        updateEnd?.text = "下载完成"
        updateEnd?.setTextColor(resources.getColor(R.color.text_color_1))
        updateEnd?.setOnClickListener(NoOpCompleteClickListener)
    }

    private fun showFailed() {
        downloadTask = null
        updateEnd?.text = "下载失败，点击重试"
        updateEnd?.setTextColor(resources.getColor(R.color.km_color_red))
        // showFailed has already cleared downloadTask, so retrying builds a new request.
        updateEnd?.setOnClickListener {
            //重试
            startDownload()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // For results with request code 100 and RESULT_OK, the install is retried, but only if the
        // stored path is non-empty and the file still exists.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            if(TextUtils.isEmpty(apk)){
                return
            }
            if(!File(apk).exists()){
                return
            }
            ApkInstaller.installApk(this,File(apk))
        }
    }

    /**
     * With isCancelable false, this is reached through the close button's dialog.cancel(); a
     * forced update also finishes the host activity.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        if (downloadTask?.attached == true) {
            downloadTask?.cancel()
        }
        if (context is Activity) {
            if (isForce) {
                (context as Activity).finish()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(context, R.style.UpdateDialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(null)
        // Back presses and outside touches will not dismiss the dialog.
        isCancelable = false
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.common_dialog_download, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val message = "onViewCreated , localId :$uuid"
        isCancelable = false
        installBtn = view.findViewById(R.id.btn_install_dialog_download)
        title = view.findViewById(R.id.tv_title_dialog_download)
        updateProgress = view.findViewById(R.id.progress_dialog_download)
        updateInfo = view.findViewById(R.id.tv_progress_dialog_download)
        updatePrecent = view.findViewById(R.id.tv_progress2_dialog_download)
        updateEnd = view.findViewById(R.id.tv_status_dialog_download)
        updateClose = view.findViewById(R.id.tv_close_dialog_download)

        title?.text = "版本更新中"

        updateClose?.setOnClickListener {
            if (downloadTask?.attached == true) {
                downloadTask?.cancel()
            }
            dialog?.cancel()
        }
        updateEnd?.setOnClickListener(NoOpClickListener)
        installBtn?.setOnClickListener {
            installApk()
        }

        // A matching cached result shows the completed state straight away; otherwise a new
        // download starts.
        val cachedState = loadCachedState()
        if (cachedState == 1) {
            val message = "loadCachedState success ,apk:$apk "
            showCompleted()
        } else {
            startDownload()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        //创建实例
        fun newInstance(version: String, url: String, force: Boolean): DownloadProgressDialog {
            // Each instance gets a new random uuid, so a cached state only matches when these same
            // arguments are restored.
            val fragment = DownloadProgressDialog()
            fragment.arguments = bundleOf(
                    "version" to version,
                    "uuid" to UUID.randomUUID().toString(),
                    "url" to url,
                    "force" to force)
            return fragment
        }
    }
}
