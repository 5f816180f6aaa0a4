/*
 * Relays WebChromeClient events to the owning engine. Progress goes to the engine's client, titles
 * go out as an onReceivedTitle plugin message, and file-chooser requests are wrapped so the
 * engine's plugins can answer them later. The engine's client and pluginManager must already be
 * set when these events fire, and SystemWebViewEngine.init sets both before it attaches this
 * client.
 */
package engine.webview

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import zalmerex.core.Logger
import zalmerex.core.WebEngine

class SystemWebChromeClient(val engine: SystemWebViewEngine) : WebChromeClient() {

    /**
     * Adapts the platform callback to the engine's chooser callback, and a null platform callback
     * turns the choice into a no-op.
     */
    class UploadCallback(private val callback: ValueCallback<Array<Uri>>?) : WebEngine.FileChooserCallback {
        override fun onFileChosen(uris: Array<Uri>) {
            callback?.onReceiveValue(uris)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        engine.client.onPageProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        val thread = Thread.currentThread()
        Logger.info("onReceivedTitle: $title, thread : ${thread.name}")
        engine.pluginManager.dispatchMessage("onReceivedTitle",title)
        super.onReceivedTitle(view, title)
    }

    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        val acceptTypes: Array<String>
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            acceptTypes = params?.acceptTypes ?: arrayOf()
        } else {
            acceptTypes = arrayOf()
        }
        Logger.info("onShowFileChooser p1:$callback}")
        engine.showFileChooser(SystemWebChromeClient.UploadCallback(callback), acceptTypes)
        // Returning true tells the WebView that the chooser is handled here, so the upload
        // completes only when onFileChosen is called.
        return true
    }
}
