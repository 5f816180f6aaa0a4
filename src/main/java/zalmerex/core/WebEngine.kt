/*
 * Abstraction over a web view implementation. An EngineFactory creates the engine, and init then
 * links it to the host, bridge, client, plugin manager and queue. The EngineClient receives page
 * start, progress, finish and error callbacks, and can return a response for a request or take
 * over a URL.
 */
package zalmerex.core

import android.app.Application
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import com.velnetro.web.PluginManager
import java.io.InputStream

interface WebEngine {

    fun goBack():Boolean
    fun canGoBack():Boolean

    fun setPaused(paused:Boolean)
    val cookies: WebCookieStore

    val view: View

    fun init(host: PluginHost, bridge: JsBridge, client: EngineClient, pluginManager: PluginManager, queue: MessageQueue)

    fun callJsHandler(handlerName: String, data: String?)

    fun evaluateJavascript(js: String, callback: ValueCallback<String>?)

    fun loadUrl(url: String)

    /**
     * The user-agent filter; WebCoreImpl passes WebConfig.userAgentFilter, or identity while none is registered.
     */
    fun setUserAgentFilter(filter: (String) -> String)

    interface FileChooserCallback {
        fun onFileChosen(uris: Array<Uri>)
    }

    interface EngineClient {
        fun onPageStarted(url: String)
        fun onPageProgress(progress: Int)
        fun onPageFinished(url: String)
        fun interceptRequest(url: String): WebResponse?
        fun shouldOverrideUrl(url: String): Boolean
        fun onError(errorCode: Int, description: String?, failingUrl: String?)
    }

    interface EngineFactory {
        fun create(context: Context): WebEngine
        fun initialize(app: Application)
    }

    /**
     * Response an EngineClient can return from interceptRequest: the MIME type, the encoding and
     * the body stream.
     */
    class WebResponse(val mimeType: String, val encoding: String, val stream: InputStream)
}
