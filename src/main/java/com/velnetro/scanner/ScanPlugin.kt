/*
 * Exposes a barcode/QR scanner to script code under "native_scan". The handler validates the
 * requested type, builds a themed QrConfig, launches the scanner on the UI thread with a freshly
 * incremented request code and keeps the callback. onActivityResult accepts only the latest code
 * with RESULT_OK and answers with {"content": ...}. Only one callback is kept, so a newer scan
 * request replaces the earlier one.
 */
package com.velnetro.scanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.util.TypedValue
import cn.bertsir.zbar.QrConfig
import cn.bertsir.zbar.QrManager
import zalmerex.core.JsCallback
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import org.json.JSONObject

class ScanPlugin : Plugin() {
    var scanCallback: JsCallback? = null
    /**
     * Starts at 10001 and is incremented before each launch, so the first scan uses 10002; a
     * result carrying an older code no longer matches and is ignored.
     */
    var requestCode: Int = 10001

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.info("ScanPlugin" + " onActivityResult")
        // Cancelled or failed scans send nothing back, leaving the callback unanswered.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            val result = QrManager.getScanResult(data)

            // 处理返回的结果
            scanCallback?.successJson(JSONObject().put("content", result.content))
            Logger.info("scanCallBack onsuccess ${result.content}")
        }
    }

    override fun onPluginInit() {
        super.onPluginInit()
        core.registerPlugin("native_scan", object : PluginBase(core) {
            override fun handleMessage(json: JSONObject, jsCallBack: JsCallback) {
                Logger.info("onCall native_scan ")
                // A missing "type" falls back to barcode; values outside the TYPE_QRCODE..TYPE_ALL
                // range are answered with an error and no scanner opens.
                val scanType = json.optInt("type", QrConfig.TYPE_BARCODE)

                if (scanType < QrConfig.TYPE_QRCODE || scanType > QrConfig.TYPE_ALL) {
                    jsCallBack.error("参数错误，type:$scanType")
                    return
                }
                val qrConfig = createConfig(app.activity, scanType)
                app.activity.runOnUiThread {
                    requestCode++
                    QrManager.launch(app.activity, qrConfig, requestCode)
                }
                // Replaces any earlier callback, so an unfinished previous scan can no longer
                // report to its caller.
                scanCallback = jsCallBack
            }
        })
    }

    companion object {
        fun createConfig(context: Context, scanType: Int): QrConfig {
            val typedValue = TypedValue()
            val theme = context.theme
            // Resolves the theme's colorPrimary attribute; its resource id is turned into the
            // colour used for the scan frame corners and scan line.
            theme.resolveAttribute(R.attr.colorPrimary, typedValue, true)
            val colorPrimary = typedValue.resourceId
            val color = context.resources.getColor(colorPrimary)

            // Barcode scans get frame type 2 and every other accepted type gets 1, matching the
            // frame-shape setting below.
            val scanViewType = if (scanType == QrConfig.TYPE_BARCODE) {
                2
            } else {
                1
            }

            return QrConfig.Builder()
                .setDesText("扫描条码/二维码")//扫描框下文字
                .setShowDes(false)//是否显示扫描框下面文字
                .setShowLight(true)//显示手电筒按钮
                .setShowTitle(false)//显示Title
                .setShowAlbum(false)//显示从相册选择按钮
                .setNeedCrop(false)//从相册选择图片后是否裁剪
                .setCornerColor(color)//设置扫描框颜色
                .setLineColor(color)//设置扫描线颜色
                .setLineSpeed(2000)//设置扫描线速度
                .setScanType(scanType)//设置扫码类型
                .setScanViewType(scanViewType)//设置扫描框类型（二维码还是条形码）
                .setCustombarcodeformat(57)
                .setPlaySound(true)//是否扫描成功后bi~的声音
                .setFingerZoom(true)//双指缩放
                .setDoubleEngine(true)//双引擎识别
                .setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)//设置屏幕的方向
                .setOpenAlbumText("选择要识别的图片")//选择相册的文字
                .setLooperScan(false)//循环扫描
                .setLooperWaitTime(2000)//循环扫描间隔时间
                .setScanLineStyle(3)//设置扫描线样式
                .setAutoLight(false)//光线足够是否自动关闭电筒
                .setShowVibrator(false)//振动
                .create()

        }
    }

}
