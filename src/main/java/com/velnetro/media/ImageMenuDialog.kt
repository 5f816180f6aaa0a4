/*
 * Shows a menu dialog of actions for the image at one URL. onCreate inflates the layout, wires the
 * save button and starts a Glide file load. When saving is enabled and the loaded file exists,
 * that load triggers a media scan; a successful scan reveals the QR code button and divider, then
 * calls onScanComplete. Saving downloads through Glide on the IO dispatcher and copies the file
 * into the pictures directory. Back on the main thread it then toasts the path, scans the file and
 * dismisses. Any failure goes to SaveExceptionHandler, which toasts an error and also dismisses.
 */
package com.velnetro.media

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialog
import app.files.FileUtils
import app.common.files.MediaScanner
import zalmerex.core.Logger
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velnetro.mediaplugin.R
import java.io.File
import java.io.IOException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Image功能选择菜单
 */
class ImageMenuDialog(context: Context, private val url: String) : AppCompatDialog(context) {

    /**
     * Read by the load listener; while this is false, the media scan and the reveal of the QR code
     * button do not run.
     */
    val isSaveEnabled: Boolean
        get() = saveEnabled

    private var saveEnabled = false

    /**
     * These lookups resolve on first use, so they only find views once setContentView in onCreate
     * has run; each use is a safe call because the id may be absent.
     */
    private val divider by lazy {
        findViewById<View>(R.id.divider_media_plugin)
    }

    private val qrCodeButton by lazy {
        findViewById<View>(R.id.btn_qrcode_media_plugin)
    }

    private val saveButton by lazy {
        findViewById<View>(R.id.btn_save_media_plugin)
    }

    private fun saveImage2SDCard() {


        // The handler in the launch context catches an exception from the IO block, such as a
        // failed download or copy, so the toast, scan and dismiss after it are skipped.
        MainScope().launch(SaveExceptionHandler(this)) {

            val dest = withContext(Dispatchers.IO) {

                Logger.info("glide work in thread : ${Thread.currentThread().name}")

                // The blocking get is why this runs on Dispatchers.IO; it throws if the download
                // fails.
                val file = Glide.with(context).asFile()
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .submit()
                        .get()

                Logger.info("ImageMenuDialog download success: $url")

                val destDirectory = FileUtils.getPicturesDirectory()

                // The name comes only from the current time, so a clock value of 1000 gives
                // SAVE_IMAGE_1000.png, whatever format the source had.
                val dest = File(destDirectory, "SAVE_IMAGE_${System.currentTimeMillis()}.png")

                Logger.info("save image path :$dest")

                // A false result is turned into an exception so the failure reaches
                // SaveExceptionHandler like any other.
                if (!FileUtils.copyFile(file, dest)) {

                    throw IOException("copy file exception,src ${file.path} ,dest: ${dest.path}")
                }

                dest
            }

            // withContext has returned to MainScope's main dispatcher, so the toast and dismiss
            // run on the UI thread.
            Logger.info("call back in thread : ${Thread.currentThread().name}")
            Toast.makeText(context,"保存成功，图片位置:${dest.absolutePath}", Toast.LENGTH_LONG).show()

            FileUtils.scanFile(context,dest)

            dismiss()
        }

    }

    private class SaveExceptionHandler(private val dialog: ImageMenuDialog):AbstractCoroutineContextElement(CoroutineExceptionHandler),CoroutineExceptionHandler{
        override fun handleException(context: CoroutineContext, exception: Throwable) {

            exception.printStackTrace()

            // handleException may be called off the main thread, so the UI work is relaunched on
            // MainScope.
            MainScope().launch {

                Toast.makeText(dialog.context, "保存图片失败", Toast.LENGTH_LONG).show()

                dialog.dismiss()
            }

        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_image_menus)

        saveButton?.setOnClickListener {
            saveImage2SDCard()
        }

        // No view target is given; only the listener reacts, and returning false from both
        // callbacks leaves Glide's default handling in place.
        Glide.with(context)
                .asFile()
                .load(url)
                .addListener(object : RequestListener<File> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<File>, isFirstResource: Boolean): Boolean {

                        val msg = "onLoadFailed : $model"

                        return false
                    }

                    override fun onResourceReady(resource: File, model: Any, target: Target<File>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {

                        val msg = "onResourceReady : ${resource?.absolutePath} , source:$dataSource"

                        if (resource != null && resource.exists() && isSaveEnabled) {

                            val path = resource.path

                            MediaScanner.scanMedia(path) { result, scanPath ->

                                val r = "scan result : $result , $scanPath"

                                if (result) {

                                    qrCodeButton?.visibility = View.VISIBLE
                                    divider?.visibility = View.VISIBLE

                                    onScanComplete(scanPath)
                                }
                            }
                        }

                        return false
                    }

                })
                .submit()

    }

    /**
     * Does nothing here; receives the path after a successful scan.
     */
    fun onScanComplete(path: String) {}
}
