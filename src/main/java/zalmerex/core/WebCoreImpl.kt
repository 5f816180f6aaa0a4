/*
 * Connects a WebEngine to plugins and the page. init creates the plugin manager, the message queue
 * and the JS bridge, hands them to the engine, registers the core plugin and marks the core ready.
 * Results for page calls go through sendResult into the queue, and CoreMessageListener drains it
 * on the UI thread, loading each encoded callback into the engine. CoreWebViewClient passes page
 * events to plugins and injects the bridge after every finished page. init must run before the
 * other methods, because the lateinit fields stay unset until it does.
 */
package zalmerex.core

import android.content.Intent
import android.os.Build
import android.os.Bundle
import app.logger.LogManager
import com.velnetro.web.PluginManager

class WebCoreImpl constructor(
    override val engine: WebEngine,
) : WebCore {
    private lateinit var bridge: JsBridge
    override lateinit var pluginManager: PluginManager
    private lateinit var messageQueue: MessageQueue
    private lateinit var app: PluginHost
    private lateinit var resourceLoader: ResourceLoader
    private lateinit var metaData: Map<String, Any>
    /**
     * Becomes true only at the end of init. Until then onPause and onResume do nothing.
     */
    private var ready = false

    private val webViewClient = CoreWebViewClient()

    override fun callHandler(handlerName: String, data: String?) {
        engine.callJsHandler(handlerName, data)
    }

    override fun query(key: String): Any? {
        return metaData[key]
    }

    override fun registerPlugin(handlerName: String, handler: PluginBase) {
        pluginManager.registerHandler(handlerName, handler)
    }

    override fun sendResult(result: JsResult, callbackId: String) {
        // The callbackId travels with the message so the page can route the answer to the right
        // call.
        val message = BridgeMessage(callbackId, result.code, result.msg, result.handled)
        messageQueue.enqueue(message)
    }

    override fun goBack() {
        engine.goBack()
    }

    override fun canGoBack(): Boolean {
        return engine.canGoBack()
    }

    /**
     * The show argument is not read. Once the core is ready, this only pauses the engine.
     */
    fun onPause(show: Boolean) {
        if (!ready) {
            return
        }
        engine.setPaused(true)
    }

    /**
     * The hide argument is not read. Once the core is ready, this only resumes the engine.
     */
    fun onResume(hide: Boolean) {
        if (!isReady()) {
            return
        }
        engine.setPaused(false)
    }

    fun init(app: PluginHost, pluginEntries: List<PluginEntry>, metaData: Map<String, Any>) {
        Logger.info("init ZalmeRexViewCore")
        this.app = app
        this.metaData = metaData
        // The plugin manager and the queue are made first because the bridge needs both, and all
        // three must exist before engine.init.
        pluginManager = PluginManager(app, this)
        messageQueue = MessageQueue(CoreMessageListener(this))
        bridge = JsBridge(pluginManager, messageQueue, engine)
        // init WebEngine
        engine.init(app, bridge, webViewClient, pluginManager, messageQueue)
        // The core plugin is registered before the configured entries are set.
        pluginManager.registerPlugin("CoreAndroid", "com.velnetro.web.plugin.CoreAndroidPlugin")
        pluginManager.setEntries(pluginEntries)
        resourceLoader = ResourceLoader(app.context, pluginManager)
        // When no filter is configured, the identity function leaves the user agent unchanged.
        engine.setUserAgentFilter(WebConfig.userAgentFilter ?: { it })
        ready = true
    }

    fun isReady(): Boolean {
        return ready
    }

    fun loadUrl(url: String) {
        engine.loadUrl(url)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        bridge.pluginManager.dispatchActivityResult(requestCode, resultCode, intent)
    }

    fun handleBackPressed(): Boolean {
        return pluginManager.canAnyPluginHandleBack()
    }

    fun onNewIntent(intent: Intent?) {
        pluginManager.dispatchNewIntent(intent)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Copies the permissions into an Array<String> for the host.
        app.onRequestPermissionsResult(requestCode, arrayOf(*permissions), grantResults)
    }

    fun onSaveState(bundle: Bundle?) {
        pluginManager.dispatchSaveInstanceState(bundle)
    }

    /**
     * WebViewClient callbacks for WebCore
     */
    inner class CoreWebViewClient : WebEngine.EngineClient {
        /**
         * Per-client state, so the broadcast and the timing log happen once for each WebCoreImpl.
         */
        private var firstPageFinished = false
        private var startTime: Long = 0

        override fun onPageStarted(newUrl: String) {
            LogManager.debug("onPageStarted : $newUrl")
            pluginManager.dispatchMessage("onPageStarted", Bundle().apply { putString("url", newUrl) })
            // Only the first start is recorded, so the logged cost runs from the first load to the
            // first finish.
            if (startTime == 0L) {
                startTime = System.currentTimeMillis()
            }
        }

        override fun onPageProgress(progress: Int) {
            Logger.info("onProgressChanged :$progress%")
        }

        override fun onPageFinished(url: String) {
            LogManager.debug("onPageFinished : $url")
            engine.view
            // 注入jsbridge初始化脚本
            bridge.loadBridge()
            // WebCore's event broadcast is sent only for the first finished page, and later pages
            // only reload the bridge.
            if (!firstPageFinished) {
                app.context.sendBroadcast(Intent(WebCore.getEventName()))
                val costTime = System.currentTimeMillis() - startTime
                Logger.info("first page finish take ${costTime}ms")
                firstPageFinished = true
            }
        }

        override fun onError(errorCode: Int, description: String?, url: String?) {
            LogManager.debug("onReceivedError: $errorCode , url $url")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            }
        }

        override fun interceptRequest(url: String): WebEngine.WebResponse? {
            var response: WebEngine.WebResponse? = null
            try {
                // A local resource from resourceLoader takes priority, and plugins are asked only
                // when it returns null. Any exception gives null, so the engine loads the url
                // itself.
                response = resourceLoader.interceptRequest(url)
                if (response != null) {
                    LogManager.verbose("load android.css local resource")
                    return response
                }
                response = pluginManager.interceptRequest(url)
                if (response != null) {
                    LogManager.verbose("load response from plugin:$response")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogManager.errorWithThrowable("intercept request error", e)
            }
            return response
        }

        override fun shouldOverrideUrl(url: String): Boolean {
            // A true result from the plugins is returned as it is, telling the engine not to load
            // the url itself.
            val overrideUrl = pluginManager.shouldOverrideUrl(url)
            LogManager.debug("shouldOverrideUrlLoading: $url ,overrideUrl :$overrideUrl")
            return overrideUrl
        }
    }

    private class CoreMessageListener(private val core: WebCoreImpl) : MessageQueue.QueueListener {
        override fun onMessageQueued(queue: MessageQueue) {
            // The drain runs on the UI thread, so every engine.loadUrl call happens there. Each
            // queued message becomes one script load.
            core.app.activity.runOnUiThread {
                queue.drain { message ->
                    val script = core.bridge.encodeCallback(message)
                    core.engine.loadUrl(script)
                }
            }
        }
    }
}
