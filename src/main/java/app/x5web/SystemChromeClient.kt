/*
 * Forwards chrome events from the X5 WebView into the engine: console text goes to the logger,
 * load progress to the engine's client, page titles to the plugin manager, and file-chooser
 * requests to the engine, which hands them on to plugins. Two small adapters wrap the WebView's
 * result callbacks. With them, the engine answers both the modern and the single-file chooser with
 * one Uri array.
 */
package app.x5web

import android.net.Uri
import zalmerex.core.Logger
import zalmerex.core.WebEngine
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView

class SystemChromeClient(private val engine: X5WebViewEngine) : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
        // A null message is logged as an empty string, and returning true marks it as handled.
        Logger.console(message?.message() ?: "")
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        Logger.info("SystemChromeClient onProgressChanged :" + newProgress)
        // client is lateinit on the engine, so this needs engine.init to have run first.
        engine.client.onPageProgress(newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        Logger.info("onReceivedTitle: $title, thread : ${Thread.currentThread().name}")
        // A null title is dispatched unchanged.
        engine.pluginManager.dispatchMessage("onReceivedTitle",title)
        super.onReceivedTitle(view, title)
    }

    override fun onShowFileChooser(
        view: WebView?,
        callback: ValueCallback<Array<Uri>>?,
        params: FileChooserParams?
    ): Boolean {
        val types = StringBuilder()
        params?.acceptTypes?.forEach {
            types.append(it)
            types.append(" ")
        }

        Logger.info("onShowFileChooser p1:${callback}, p2:[types:${types},isCaptureEnabled:${params?.isCaptureEnabled}],intent:${params?.createIntent()}title:${params?.title}")
        // With null params an empty type array is passed. Returning true tells the WebView the
        // chooser is handled, so the page waits until a plugin answers through the callback.
        engine.chooseFileWithTypes(UriArrayCallback(callback), params?.acceptTypes ?: arrayOf())
        return true
    }

    override fun openFileChooser(callback: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
        Logger.info("openFileChooser p1:${acceptType}, p2:${capture}")
        engine.chooseFile(SingleUriCallback(callback))
    }

    class UriArrayCallback(private val callback: ValueCallback<Array<Uri>>?) : WebEngine.FileChooserCallback {
        override fun onFileChosen(uris: Array<Uri>) {
            // With a null callback the chosen files are dropped.
            callback?.onReceiveValue(uris)
        }
    }

    // Legacy chooser takes a single Uri, so only the first choice is passed on
    class SingleUriCallback(private val callback: ValueCallback<Uri>?) : WebEngine.FileChooserCallback {
        override fun onFileChosen(uris: Array<Uri>) {
            // An empty selection never reaches the callback.
            if (uris.size > 0) {
                callback?.onReceiveValue(uris[0])
            }
        }
    }
}
