// Stand-in for the ZBar scanner library's QrConfig (cn.bertsir.zbar), setters called by this app only.
package cn.bertsir.zbar

import android.content.pm.ActivityInfo
import java.io.Serializable

/**
 * Scanner screen settings, carried to QrActivity in its intent. scanType: 1 QR code, 2 bar code, 3 both.
 */
class QrConfig : Serializable {
    var desText: String = ""
    var isShowDes = true
    var isShowLight = true
    var isShowTitle = true
    var isShowAlbum = true
    var isNeedCrop = false
    var cornerColor = 0
    var lineColor = 0
    var lineSpeed = 0
    var scanType = TYPE_QRCODE
    var scanViewType = 1
    var customBarcodeFormat = 0
    var isPlaySound = true
    var isFingerZoom = false
    var isDoubleEngine = false
    var screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    var openAlbumText: String = ""
    var isLooperScan = false
    var looperWaitTime = 0
    var scanLineStyle = 0
    var isAutoLight = false
    var isShowVibrator = false

    class Builder {
        private val config = QrConfig()

        fun setDesText(text: String) = apply { config.desText = text }
        fun setShowDes(show: Boolean) = apply { config.isShowDes = show }
        fun setShowLight(show: Boolean) = apply { config.isShowLight = show }
        fun setShowTitle(show: Boolean) = apply { config.isShowTitle = show }
        fun setShowAlbum(show: Boolean) = apply { config.isShowAlbum = show }
        fun setNeedCrop(crop: Boolean) = apply { config.isNeedCrop = crop }
        fun setCornerColor(color: Int) = apply { config.cornerColor = color }
        fun setLineColor(color: Int) = apply { config.lineColor = color }
        fun setLineSpeed(speed: Int) = apply { config.lineSpeed = speed }
        fun setScanType(type: Int) = apply { config.scanType = type }
        fun setScanViewType(type: Int) = apply { config.scanViewType = type }
        fun setCustombarcodeformat(format: Int) = apply { config.customBarcodeFormat = format }
        fun setPlaySound(play: Boolean) = apply { config.isPlaySound = play }
        fun setFingerZoom(zoom: Boolean) = apply { config.isFingerZoom = zoom }
        fun setDoubleEngine(doubleEngine: Boolean) = apply { config.isDoubleEngine = doubleEngine }
        fun setScreenOrientation(orientation: Int) = apply { config.screenOrientation = orientation }
        fun setOpenAlbumText(text: String) = apply { config.openAlbumText = text }
        fun setLooperScan(looper: Boolean) = apply { config.isLooperScan = looper }
        fun setLooperWaitTime(time: Int) = apply { config.looperWaitTime = time }
        fun setScanLineStyle(style: Int) = apply { config.scanLineStyle = style }
        fun setAutoLight(auto: Boolean) = apply { config.isAutoLight = auto }
        fun setShowVibrator(show: Boolean) = apply { config.isShowVibrator = show }
        fun create(): QrConfig = config
    }

    companion object {
        const val TYPE_QRCODE = 1
        const val TYPE_BARCODE = 2
        const val TYPE_ALL = 3
    }
}
