/*
 * Forwards WebView navigation callbacks to the engine's client. Page start and finish and errors
 * that carry a code and description are reported, the client decides which URLs are overridden,
 * and it may supply responses for intercepted requests. Null URLs are passed on as empty strings.
 */
package engine.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

class SystemWebViewClient(val engine: SystemWebViewEngine) : WebViewClient() {
    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        engine.client.onPageFinished(url ?: "")
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        engine.client.onPageStarted(url ?: "")
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        engine.client.onError(errorCode, description, failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * Runs on a WebView background thread. A response from the client is repackaged with its MIME
     * type, encoding and stream, and null lets the WebView load the URL normally.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val resp = engine.client.interceptRequest(url)
        if (resp != null) {
            return WebResourceResponse(resp.mimeType, resp.encoding, resp.stream)
        }
        return null
    }

    /**
     * True means the client handled the URL and the WebView does not load it.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        return engine.client.shouldOverrideUrl(url)
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        super.onReceivedError(view, request, error)
    }
}
