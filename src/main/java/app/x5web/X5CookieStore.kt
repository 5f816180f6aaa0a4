/*
 * Adapts the X5 cookie manager to the app's cookie-store interface and turns on third-party
 * cookies for the given WebView when created. Clearing only logs its asynchronous result through
 * one shared callback; flush is passed straight through.
 */
package app.x5web

import zalmerex.core.WebCookieStore
import app.logger.LogManager
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView

class X5CookieStore(private val webView: WebView) : WebCookieStore {
    private val cookieManager: CookieManager = CookieManager.getInstance().apply {
        setAcceptThirdPartyCookies(webView, true)
    }

    override fun clearCookies() {
        cookieManager.removeAllCookies(ClearCallback.instance)
    }

    override fun flush() {
        cookieManager.flush()
    }

    private class ClearCallback : ValueCallback<Boolean> {
        companion object {
            /**
             * The callback keeps no state, so every clear call shares this instance.
             */
            val instance = ClearCallback()
        }

        override fun onReceiveValue(value: Boolean?) {
            LogManager.debug("X5CookieManager.clearCookies.onReceiveValue:${value}")
        }

    }
}
