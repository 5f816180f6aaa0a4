/*
 * Wraps an X5 WebView as the app's WebEngine. The WebView and its cookie store exist from
 * construction, but bridge, client and pluginManager are lateinit and only set by init. init also
 * installs the two client classes that call back into this engine, applies settings and registers
 * the JavaScript interface. Calling callJsHandler or the file choosers before init throws. File
 * choosing, image long-press and page titles reach plugins through pluginManager.dispatchMessage.
 */
package app.x5web

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.ContextMenu
import android.view.View
import android.webkit.ValueCallback
import zalmerex.core.JsBridge
import zalmerex.core.Logger
import zalmerex.core.MessageQueue
import zalmerex.core.PluginHost
import zalmerex.core.WebConfig
import zalmerex.core.WebEngine
import engine.webview.SystemNativeApi
import com.velnetro.web.PluginManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView

class X5WebViewEngine(val context: Context) : WebEngine {
    private lateinit var bridge: JsBridge
    /**
     * Property initializers run in order, so webView must stay above cookieStore, which reads it.
     */
    val webView : WebView = WebView(context)

    private val cookieStore : X5CookieStore = X5CookieStore(webView)

    internal lateinit var pluginManager:PluginManager

    override fun callJsHandler(handlerName: String, data: String?) {
        bridge.callJsHandler(handlerName,data)
    }

    /**
     * Read by SystemWebViewClient and SystemChromeClient on every relayed page event.
     */
    internal lateinit var client: WebEngine.EngineClient

    override val cookies: X5CookieStore
       get() = cookieStore

    override fun init(
        app: PluginHost,
        bridge: JsBridge,
        client: WebEngine.EngineClient,
        pluginManager: PluginManager,
        queue: MessageQueue
    ) {
        Logger.info("init x5WebViewEngine")
        this.bridge = bridge
        this.client = client
        this.pluginManager = pluginManager
        // The clients read client and pluginManager, so the assignments above must come first.
        webView.webViewClient = SystemWebViewClient(this)
        webView.webChromeClient = SystemChromeClient(this)
        configureSettings()
        addBridge(bridge)
        webView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu?, v: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
                // The hit test reflects the element under the press; for IMAGE_TYPE, extra carries
                // the image URL.
                val hitTestResult = webView.hitTestResult
                val type = hitTestResult.getType()
                val extra = hitTestResult.getExtra()
                val debugInfo = "onCreateContextMenu: " + type + " , extra : " + extra + ",thread : " + Thread.currentThread().getName()
                // Long press on an image is passed on to the plugins
                if (WebView.HitTestResult.IMAGE_TYPE == hitTestResult.type) {
                    pluginManager.dispatchMessage("com.velnetro.web.onImageLongClick",hitTestResult.extra)
                }
            }

        })
    }

    // true pauses the WebView and its timers, false resumes them
    override fun setPaused(paused: Boolean) {
        if (paused) {
            webView.onPause()
            webView.pauseTimers()
        } else {
            webView.onResume()
            webView.resumeTimers()
        }
    }

    override fun canGoBack() = webView.canGoBack()

    /**
     * block receives the current user agent and returns its replacement. For example, a block
     * returning oldUa + " extra" stores the longer string, while one returning oldUa leaves
     * settings untouched.
     */
    override fun setUserAgentFilter(block: (String) -> String) {
        val oldUa = webView.settings.userAgentString
        val newUa = block(oldUa)
        if (newUa != oldUa) {
            webView.settings.userAgentString = newUa
        }
        val debugMessage = "fix user agent ,old: ${oldUa}, new ua:${newUa}"
    }

    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        // Adapts the platform callback type to the X5 one; with a null callback the result is
        // discarded.
        webView.evaluateJavascript(js, ValueCallbackWrapper(callback))
    }

    class ValueCallbackWrapper(private val callback: ValueCallback<String>?) : com.tencent.smtt.sdk.ValueCallback<String> {
        override fun onReceiveValue(value: String) {
            callback?.onReceiveValue(value)
        }

    }

    override val view: View
        get() = webView

    /**
     * Returns false without navigating when there is no earlier history entry.
     */
    override fun goBack(): Boolean {
        if(webView.canGoBack()){
            webView.goBack()
            return true
        }
        return false
    }
    internal fun configureSettings() {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        val settings = webView.settings
        // LOAD_NO_CACHE makes every load skip the HTTP cache.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportZoom(true)
        settings.useWideViewPort = true
        settings.setSupportMultipleWindows(true)
        settings.setGeolocationEnabled(true)
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        settings.setAllowUniversalAccessFromFileURLs(false)
        settings.mediaPlaybackRequiresUserGesture = false
        settings.allowFileAccess = true
        settings.allowContentAccess = true

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true

        // Remote content debugging is switched on only on API 19 or later and only when
        // WebConfig.debugEnabled is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && WebConfig.debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
    }

    internal fun chooseFile(callback: WebEngine.FileChooserCallback) {
        // An empty type array means no MIME filter is passed on.
        chooseFileWithTypes(callback, arrayOf())
    }
    internal fun chooseFileWithTypes(callback: WebEngine.FileChooserCallback, mimeTypes: Array<out String>) {
        // The payload is a two-element array, mime types first and callback second. Files reach
        // the page only when the receiver calls callback.onFileChosen.
        pluginManager.dispatchMessage("show_file_chooser", arrayOf(mimeTypes,callback))
    }

    override fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    @SuppressLint("JavascriptInterface")
    internal fun addBridge(bridge: JsBridge) {
        // Page scripts reach SystemNativeApi under the global name android_bridge.
        webView.addJavascriptInterface(SystemNativeApi(bridge), "android_bridge")
        Logger.info("addJavascriptInterface")
    }
}
