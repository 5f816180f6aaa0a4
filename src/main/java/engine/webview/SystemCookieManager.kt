/*
 * Wraps the process-wide Android CookieManager singleton as the engine's cookie store.
 * Construction turns on file-scheme cookies and third-party cookies for the given WebView, and
 * clearing and flushing are handed to that shared manager.
 */
package engine.webview

import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import zalmerex.core.WebCookieStore
import app.logger.LogManager

class SystemCookieManager(private val webView: WebView) : WebCookieStore {

    private val cookieManager = CookieManager.getInstance()

    init {
        CookieManager.setAcceptFileSchemeCookies(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
    }

    class CookieClearCallback : ValueCallback<Boolean> {
        override fun onReceiveValue(value: Boolean?) {
            LogManager.debug("SystemCookieManager.clearCookies.onReceiveValue:${value}");
        }
    }

    override fun clearCookies() {
        // Removal is asynchronous, and the callback only logs the Boolean result.
        cookieManager.removeAllCookies(CookieClearCallback())
    }

    override fun flush() {
        cookieManager.flush()
    }
}
