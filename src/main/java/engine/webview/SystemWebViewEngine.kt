/*
 * Builds and drives one Android WebView as the app's web engine, owning the view and its cookie
 * wrapper. init stores the bridge, client and plugin manager, installs the view and chrome
 * clients, applies settings and registers the JavaScript interface. It must run before pages load,
 * because the clients' callbacks, callJsHandler and showFileChooser read the lateinit fields,
 * which throw while unset. The remaining methods pass navigation, pausing, script evaluation and
 * user-agent changes through to the WebView.
 */
package engine.webview

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.ContextMenu
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import zalmerex.core.JsBridge
import zalmerex.core.Logger
import zalmerex.core.MessageQueue
import zalmerex.core.PluginHost
import zalmerex.core.WebConfig
import zalmerex.core.WebEngine
import app.logger.LogManager
import com.velnetro.web.PluginManager

class SystemWebViewEngine(private val context: Context) : WebEngine {
    val webView = WebView(context)
    val cookieManager = SystemCookieManager(webView)
    lateinit var client: WebEngine.EngineClient
    lateinit var pluginManager: PluginManager
    lateinit var bridge: JsBridge

    @SuppressLint("JavascriptInterface")
    fun injectBridge(bridge: JsBridge) {
        val nativeApi = SystemNativeApi(bridge)
        webView.addJavascriptInterface(nativeApi, "android_bridge")
        Logger.info("addJavascriptInterface")
    }

    /**
     * Runs the current user-agent string through block and writes the result back only if it
     * changed. For example, a block that appends a suffix sets the new string, while an identity
     * block leaves the settings untouched.
     */
    override fun setUserAgentFilter(block: (String) -> String) {
        val ua = webView.settings.userAgentString
        val newUa = block(ua)
        if (ua != newUa) {
            webView.settings.userAgentString = newUa
        }
        LogManager.debug("fix user agent ,old: $ua, new ua:$newUa")
    }

    override fun init(
        app: PluginHost,
        bridge: JsBridge,
        client: WebEngine.EngineClient,
        pluginManager: PluginManager,
        queue: MessageQueue
    ) {
        Logger.info("init SystemWebViewEngine")
        this.bridge = bridge
        this.client = client
        this.pluginManager = pluginManager
        webView.webViewClient = SystemWebViewClient(this)
        configureSettings()
        this.webView.webChromeClient = SystemWebChromeClient(this)
        injectBridge(bridge)
        // Remote content debugging is a process-wide switch, turned on only when
        // WebConfig.debugEnabled is set and on API 19 or newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (WebConfig.debugEnabled) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }
        webView.setOnCreateContextMenuListener(object : View.OnCreateContextMenuListener {
            override fun onCreateContextMenu(menu: ContextMenu?, view: View?, menuInfo: ContextMenu.ContextMenuInfo?) {
                val hitTestResult = webView.hitTestResult
                val message = "onCreateContextMenu: ${hitTestResult.type} , extra : ${hitTestResult.extra}"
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

    override val cookies: SystemCookieManager
        get() = cookieManager

    override val view: View
        get() = webView

    override fun canGoBack(): Boolean {
        return webView.canGoBack()
    }

    /**
     * Reports whether a back step happened, so a caller can fall back to its own back handling
     * when the history is empty.
     */
    override fun goBack(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Below API 19 the script goes to loadUrl, so js must then be a javascript: URL and the
     * callback is not invoked.
     */
    override fun evaluateJavascript(js: String, callback: ValueCallback<String>?) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, callback)
        } else {
            webView.loadUrl(js)
        }
    }

    override fun callJsHandler(handlerName: String, data: String?) {
        bridge.callJsHandler(handlerName, data)
    }

    fun configureSettings() {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        val settings: WebSettings = webView.settings
        settings.javaScriptEnabled = true
        // Requests skip the HTTP cache and load from the network.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.allowUniversalAccessFromFileURLs = false
        settings.loadsImagesAutomatically = true
        settings.allowFileAccess = false
        settings.allowContentAccess = true
        settings.setAllowFileAccessFromFileURLs(false)
        settings.displayZoomControls = false
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Media may start without a user gesture, and the setter exists only from API 17.
            settings.mediaPlaybackRequiresUserGesture = false
        }
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }


    /**
     * The mime types and the callback reach plugins as a two-element array under
     * show_file_chooser.
     */
    fun showFileChooser(callback: WebEngine.FileChooserCallback, mimeTypes: Array<String>) {
        pluginManager.dispatchMessage("show_file_chooser",arrayOf(mimeTypes,callback))
    }
}
