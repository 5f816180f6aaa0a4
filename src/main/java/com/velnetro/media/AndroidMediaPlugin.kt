/*
 * Connects web content to Android media in three ways. An image long-click shows a menu. A web
 * file-chooser request opens a system chooser. A registered take_picture handler opens either a
 * multi-select album picker or the camera. Each chooser or capture flow first asks for runtime
 * permissions through PermissionX, then starts an activity under one of the companion request
 * codes. onActivityResult dispatches on that code and reports through callback or fileCallback.
 * photoFile carries the camera target from the method that starts the capture to the result
 * handler.
 */
package com.velnetro.media

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.DateFormat
import android.widget.Toast
import androidx.annotation.RequiresApi
import app.files.FileUtils
import com.velnetro.mediaplugin.R
import app.files.FileDirs
import zalmerex.core.JsCallback
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import com.permissionx.guolindev.PermissionX
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.engine.impl.GlideEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy
import util.json.toJsonObject
import zalmerex.core.WebEngine
import java.io.File
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class AndroidMediaPlugin : Plugin() {
    /**
     * Holds the JS callback of the latest take_picture request; a new request overwrites it, and
     * album, camera and REQUEST_SELECT_ALBUM results are reported to it.
     */
    var callback: JsCallback? = null
    /**
     * The file the camera is told to write into; showFileChooser or takePhoto sets it before
     * launching, and onActivityResult reads it.
     */
    private var photoFile: File? = null

    /**
     * Returns true only for show_file_chooser; the long-click branch falls through to
     * super.onMessage like any other type.
     */
    override fun onMessage(type: String, arg: Any?): Any? {
        if (type == "com.velnetro.web.onImageLongClick" && arg is String) {
            Logger.info("on webview image long click , $arg")
            Toast.makeText(app.context, "on webview image long click", Toast.LENGTH_LONG).show()
            // An empty string skips the menu, though the toast above is still shown.
            if (!TextUtils.isEmpty(arg)) {
                ImageMenuDialog(app.activity, arg).show()
            }
        }else if("show_file_chooser" == type){
            try{
                // arg is read as [accept types, FileChooserCallback]; a failed cast throws into
                // the catch below, and the method still returns true.
                if (arg is Array<*>) {
                    run {
                        // Stored before the permission request because the outcome arrives later,
                        // either in the lambda below or in onActivityResult.
                        fileCallback = arg[1] as WebEngine.FileChooserCallback
                        val accepts = arg[0] as Array<String>
                        PermissionX.init(app.activity)
                            .permissions(android.Manifest.permission.CAMERA,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            .request { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    showFileChooser(accepts)
                                } else {
                                    Toast.makeText(app.context, "申请摄像头权限被拒绝！", Toast.LENGTH_SHORT)
                                        .show()
                                    // Answers the chooser with no files when any permission is
                                    // denied.
                                    fileCallback?.onFileChosen(arrayOf())
                                }
                            }
                    }
                }
            }catch (e :Throwable){
                e.printStackTrace()
                Logger.debug("show_file_chooser error:$e")
                Logger.error("call show_file_chooser error",e)
            }

            return true
        }
        return super.onMessage(type, arg)
    }

    var fileCallback: WebEngine.FileChooserCallback? = null
    private fun showFileChooser(acceptTypes: Array<String>) {
        val extraMimeTypes: MutableList<String> = ArrayList()
        var requestImage = false
        for (acceptType in acceptTypes) {
            if ("image/*" == acceptType) requestImage = true else extraMimeTypes.add(acceptType)
        }
        val mimeTypes = StringBuilder()
        for (type in extraMimeTypes) mimeTypes.append(type).append(",")
        val message = "showFileChooser  requestImage $requestImage,extra mimeTypes:$mimeTypes"
        val fileIntent = Intent(Intent.ACTION_GET_CONTENT)
        fileIntent.addCategory(Intent.CATEGORY_OPENABLE)
        fileIntent.type = "*/*"
        fileIntent.putExtra(Intent.EXTRA_MIME_TYPES, extraMimeTypes.toTypedArray())
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The capture target sits in the public Pictures directory, named IMG_ plus a
        // yyyyMMdd_hhmmss timestamp and .jpg.
        val fromFile = Environment.getExternalStorageDirectory()
        val fileName = (fromFile.path + File.separator + Environment.DIRECTORY_PICTURES
                + File.separator)
        val photoName = "IMG_" + DateFormat.format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA)).toString() + ".jpg"
        val file = File(fileName + photoName)
        photoFile = file
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            capture.putExtra(
                MediaStore.EXTRA_OUTPUT,
                FileDirs.getUriForFile(app.context, file)
            )
        } else {
            capture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file))
        }
        val pick =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooser = Intent(Intent.ACTION_CHOOSER)
        chooser.putExtra(Intent.EXTRA_TITLE, "选择文件或照片")
        chooser.putExtra(Intent.EXTRA_INTENT, fileIntent)
        if (requestImage) {
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(pick, capture))
        }
        // The result returns to onActivityResult under REQUEST_SELECT_FILE.
        app.activity.startActivityForResult(chooser, REQUEST_SELECT_FILE)
    }

    override fun onPluginInit() {
        super.onPluginInit()
        Logger.info("AndroidMediaPlugin  init")
        // type 1 opens the album with select_max (default 1), type 2 opens the camera, and other
        // types do nothing; getInt throws if "type" is missing.
        core.registerPlugin("take_picture", object : PluginBase(core) {


            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                var type = json.getInt("type")
                var selectMax = json.optInt("select_max", 1)
                if (type == 1) {
                    this@AndroidMediaPlugin.callback = jsCallBack
                    // type = 1 ; 表示请求相册图片,多选； type= 2 表示请求 拍照图片
                    app.activity.runOnUiThread {
                        requestAlbumPermission(selectMax)
                    }
                } else if (type == 2) {
                    this@AndroidMediaPlugin.callback = jsCallBack
                    // type = 1 ; 表示请求相册图片,多选； type= 2 表示请求 拍照图片
                    app.activity.runOnUiThread {
                        requestCameraPermission()
                    }
                }
            }

        })

    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * 申请摄像头权限，并拍照
     */
    private fun requestCameraPermission() {
        // Camera plus storage write; on denial the callback gets an error and is cleared.
        PermissionX.init(app.activity)
            .permissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    takePhoto()
                } else {
                    Toast.makeText(app.context, "申请摄像头权限被拒绝！", Toast.LENGTH_SHORT)
                        .show()
                    callback?.error("申请摄像头权限被拒绝")
                    callback = null
                }
            }
    }

    /**
     * 开始拍照流程
     */
    private fun takePhoto() {
        // Picks external Pictures or a fallback cache directory, creates an empty uniquely named
        // temp file, and hands its URI to the camera as EXTRA_OUTPUT.
        try {
            val dir = if (FileDirs.isExternalStorageMounted()) {
                FileUtils.getPicturesDirectory()
            } else {
                FileDirs.getFallbackCacheDir(app.context)
            }
            // A null directory reports an error without clearing callback.
            if (dir == null) {
                callback?.error("创建临时照片文件失败，请检查内存卡")
                return
            }
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val photoFile = File(dir, "camera_temp_${System.currentTimeMillis()}.jpg")
            // The file exists before the camera runs, which is why the result handler also checks
            // its length.
            photoFile.createNewFile()
            val message = "requestCamera temp path : ${photoFile.absolutePath}"
            this.photoFile = photoFile
            val uri = FileDirs.getUriForFile(app.context, photoFile)
            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // Launched through the plugin host with PHOTO_PICKER_REQUEST_CODE, so the result lands
            // in that branch.
            app.startPluginActivity(this, PHOTO_PICKER_REQUEST_CODE, cameraIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.info("requestCamera error")
            callback?.error("请求错误")
        }
    }

    /**
     * 申请读写sd卡权限，并调起图片选取器
     */
    private fun requestAlbumPermission(selectMax: Int) {
        PermissionX.init(app.activity)
            .permissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    openMatisse(selectMax)
                } else {
                    callback?.error("申请读写SD卡权限失败")
                    callback = null
                }
            }
    }

    /**
     * 打开Matisse图片选取器.
     *
     * @param selectMax 选择数量限制
     */
    private fun openMatisse(selectMax: Int) {
        // Images only, no in-picker capture, an uncounted selection capped at selectMax, the
        // original-image option with maxOriginalSize 10, Glide for loading; the result comes back
        // as REQUEST_CODE_CHOOSE.
        val matisse = Matisse.from(app.activity)
            .choose(MimeType.ofImage())
        matisse.capture(false)
        matisse.showSingleMediaType(true)
        matisse.captureStrategy(CaptureStrategy(false, "com.velnetro.sdktest.FileProvider"))
        matisse.theme(R.style.Matisse_Dracula)
        matisse.countable(false)
        matisse.maxSelectable(selectMax)
        matisse.originalEnable(true)
        matisse.maxOriginalSize(10)
        matisse.imageEngine(GlideEngine())
        matisse.forResult(REQUEST_CODE_CHOOSE)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_CODE_CHOOSE -> {
                // A cancel or missing data reports an error; callback stays set.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback?.error("取消选择")
                    return
                }
                // Paths are collected into a JSON array, e.g. two picks give
                // {"select_paths":["/a.jpg","/b.jpg"]}.
                val selectedPaths = Matisse.obtainPathResult(data)
                val jsonArray = JSONArray()
                selectedPaths.forEach {
                    val message = "select path : $it"
                    jsonArray.put(it)
                }
                callback?.successJson(toJsonObject("select_paths" to jsonArray))

            }
            REQUEST_SELECT_FILE -> {
                try {
                    // Any non-OK result answers the chooser with an empty array.
                    if (resultCode != Activity.RESULT_OK) {
                        fileCallback?.onFileChosen(arrayOf())
                    } else {
                        // A data URI means a document or gallery pick; it is resolved to a real
                        // path, and a null or empty path yields an empty array.
                        if (data?.data != null) {
                            val uri: Uri? = data.data
                            var path: String? = null
                            if (uri != null) {
                                path = FileUtils.getRealPath(app.context, uri)
                            }
                            val message = "select file path:${path ?: ""}"
                            if (path != null) {
                                if (path.isNotEmpty()) {
                                    val file = File(path)
                                    fileCallback?.onFileChosen(arrayOf(Uri.fromFile(file)))
                                } else {

                                    fileCallback?.onFileChosen(arrayOf())
                                }
                            } else {

                                fileCallback?.onFileChosen(arrayOf())
                            }
                        } else {
                            // With no data URI the result is taken as a camera capture into the
                            // photoFile set by showFileChooser.
                            if (photoFile != null && photoFile!!.exists()) {
                                fileCallback?.onFileChosen(arrayOf(Uri.fromFile(photoFile)))
                            } else {
                                fileCallback?.onFileChosen(arrayOf())
                            }
                        }
                    }
                    // Cleared once answered so the next chooser request starts without a stale
                    // callback or photo target.
                    fileCallback = null
                    photoFile = null
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            // Result of the capture started by takePhoto.
            PHOTO_PICKER_REQUEST_CODE -> {
                val message = "onActivityResult : $requestCode , $resultCode , uri:${data?.data},is document :${DocumentsContract.isDocumentUri(app.context, data?.data)}"
                if (resultCode != Activity.RESULT_OK) {
                    callback?.error("已取消")
                } else {
                    // If photoFile is null on an OK result, nothing is reported to callback.
                    photoFile?.apply {
                        // Length above zero separates a real capture from the empty file takePhoto
                        // created; success sends {"code":0,"path":absolutePath} before the file
                        // goes to FileUtils.scanFile.
                        if (exists() && length() > 0) {
                            val len = length()
                            val sizeMessage = "照片大小： $len"
                            callback?.successJson(toJsonObject("code" to 0, "path" to absolutePath))
                            FileUtils.scanFile(app.context, this)
                        } else {
                            callback?.error("拍照失败")
                        }
                    }

                }

                // Cleared whatever the outcome, so a later result never reuses this file.
                photoFile = null

            }

            REQUEST_SELECT_ALBUM -> {
                // 选中相册的图片

                try {
                    // Missing data returns without notifying callback.
                    if (data == null) {
                        return
                    }
                    val uri = data.data
                    var path: String = ""
                    if (uri != null) {
                        path = FileUtils.getPath(app.context, uri)
                    }
                    // An empty resolved path, including a null URI, reports an error; otherwise
                    // {"code":0,"path":path} is sent.
                    if (TextUtils.isEmpty(path)) {
                        callback?.error("选取照片失败")
                    } else {
                        val message = "选取照片:$path"
                        callback?.successJson(toJsonObject("code" to 0, "path" to path))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the four flows apart; they must stay
     * distinct from each other.
     */
    companion object {
        const val PHOTO_PICKER_REQUEST_CODE = 50
        const val REQUEST_SELECT_ALBUM = 51
        const val REQUEST_CODE_CHOOSE = 52
        const val REQUEST_SELECT_FILE = 53
    }
}
