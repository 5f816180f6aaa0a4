/*
 * Relays page-loading events from the X5 WebView to the engine's client: page start, page finish,
 * errors, URL override decisions and URL-based request interception. Null URLs become empty
 * strings before they are forwarded. The request-object forms of interception and override go
 * straight to the base class, so only the URL-string forms consult the client. Every relayed
 * handler needs engine.init to have set client.
 */
package app.x5web

import android.graphics.Bitmap
import android.os.Bundle
import app.logger.LogManager
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

class SystemWebViewClient(private val engine: X5WebViewEngine) : WebViewClient() {

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        LogManager.verbose("onPageCommitVisible m1: " + url)
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // Here the client hears of the finish before the base class runs; onPageStarted below uses
        // the reverse order.
        engine.client.onPageFinished(url ?:"")
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        engine.client.onPageStarted(url?:"")
    }

    override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
        engine.client.onError(errorCode,description,failingUrl)
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    /**
     * A null from the client lets the WebView load normally; otherwise the client's mime type,
     * encoding and stream are wrapped in an X5 response.
     */
    override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
        val webResponse = engine.client.interceptRequest(url)
        if(webResponse!= null)
            return WebResourceResponse(webResponse.mimeType,webResponse.encoding,webResponse.stream)
        return null
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // The client decides; true stops the WebView from loading the URL itself.
        return engine.client.shouldOverrideUrl(url)
    }

    /**
     * Unlike the URL form above, this form does not consult the client.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest, bundle: Bundle): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request, bundle)
    }
}
