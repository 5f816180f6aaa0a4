/*
 * Answers intercepted WebView URLs from the APK assets. A URL containing android.css gets the
 * bundled stylesheet with the status-bar height filled in. A URL carrying an app_assets query
 * parameter gets that asset streamed, with a MIME type guessed from the URL's extension. Anything
 * else, or any failure, yields null. Construction registers a broadcast receiver, once per
 * application context, that toggles or reports the shared proxyEnabled flag gating the app_assets
 * path.
 */
package zalmerex.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.AssetManager
import android.net.Uri
import android.os.Build
import android.webkit.MimeTypeMap
import app.logger.LogManager
import com.velnetro.web.PluginManager
import zalmerex.core.WebEngine.WebResponse
import zalmerex.core.util.StatusBarHelper
import java.nio.charset.Charset
import java.util.Locale

/**
 * Serves local asset resources for intercepted web requests.
 */
class ResourceLoader(
    private val context: Context,
    pluginManager: PluginManager) {
    /**
     * Assets come from the constructor's context, while loadCssAsset reads display metrics from
     * its own context argument.
     */
    private val assets: AssetManager = context.assets

    init {
        registerSwitchReceiver(context.applicationContext)
    }

    fun loadCssAsset(context: Context, path: String): WebResponse? {
        Logger.info("load android.css")
        val content: String
        val statusBarHeight :Int
        val density :Float
        try {
            // The read and every metric lookup happen inside use, so the stream is closed and any
            // exception returns null before the values are used.
            assets.open(path).use { inputStream ->
                Logger.info("densityDpi:" + context.resources.displayMetrics.densityDpi)
                Logger.info("density:" + context.resources.displayMetrics.density)
                statusBarHeight = StatusBarHelper.getStatusBarHeight(context)
                Logger.info("status bar height :$statusBarHeight")
                content = String(inputStream.readBytes(), Charset.defaultCharset())
                density = context.resources.displayMetrics.density
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        // Converts pixels to dp: 72 px at density 3.0 gives 24.0, which replaces each literal %s,
        // while {%value} gets the raw pixel count as 72.0.
        val dpStatusBar = statusBarHeight * 1.0 / density
        try {
            val css = content
                .replace("%s", "${dpStatusBar}", false)
                .replace("{%value}","${statusBarHeight.toDouble()}",false)
            Logger.info("load android.css success")
            return WebResponse("text/css","UTF-8",css.byteInputStream())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    fun interceptRequest(url: String): WebResponse? {
        // The stylesheet branch is taken only from API 23 up; on older versions an android.css URL
        // falls through to the app_assets check.
        if (url.contains("android.css")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return loadCssAsset(context, "android.css")
            }
        }
        try {
            val uri = Uri.parse(url)
            val androidAssets = uri.getQueryParameter("app_assets")
            // A whitespace-only parameter passes isNotEmpty but is rejected by the isBlank check
            // below.
            if (proxyEnabled && androidAssets != null && androidAssets.isNotEmpty()) {
                if (!androidAssets.isBlank()) {
                    LogManager.verbose("try intercept request: $url")
                    val assets = context.resources.assets
                    // A missing asset throws here and ends in null; the opened stream is not
                    // closed here but becomes the response body.
                    val asset = assets.open(androidAssets)
                    // The type comes from the whole URL, so ".../page?app_assets=img/logo.png"
                    // yields "png".
                    val mimeType = getMimeType(url)
                    LogManager
                            .verbose("ResourceLoader interceptRequest response:" + androidAssets
                                    + ",mimeType:" + mimeType
                                    + " ,stream length :" + asset.available())
                    return WebResponse(mimeType, "utf-8", asset)
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return null
    }

    companion object {
        // Whether ?app_assets= requests are served from the assets; the settings screen's AssetsModule
        // asks for it and switches it through these broadcasts, for this process only.
        @Volatile
        private var proxyEnabled = true
        /**
         * Remembers which context holds the receiver, so repeated construction with the same
         * application context registers only once.
         */
        private var receiverContext: Context? = null

        private fun registerSwitchReceiver(appContext: Context) {
            if (receiverContext === appContext) return
            receiverContext = appContext
            // A switch broadcast sets the flag from its "switch" extra, defaulting to true; a
            // request_status broadcast is answered with show_status carrying the current value.
            val filter = IntentFilter("com.velnetro.web.ResourceLoader.request_status")
            filter.addAction("com.velnetro.web.ResourceLoader.switch")
            appContext.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == "com.velnetro.web.ResourceLoader.switch") {
                        proxyEnabled = intent.getBooleanExtra("switch", true)
                        return
                    }
                    context.sendBroadcast(Intent("com.velnetro.web.ResourceLoader.show_status").apply {
                        putExtra("switch", proxyEnabled)
                    })
                }
            }, filter)
        }

        fun getMimeType(path: String): String {
            var extension = path
            val index = path.lastIndexOf('.')
            if (index != -1) extension = path.substring(index + 1)
            val lowerExtension = extension.toLowerCase(Locale.getDefault())
            if (lowerExtension == "3ga") return "audio/3gpp"
            if (lowerExtension == "js") return "text/javascript"
            var mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lowerExtension)
            if (mimeType == null) mimeType = "text/javascript"
            return mimeType
        }
    }
}
