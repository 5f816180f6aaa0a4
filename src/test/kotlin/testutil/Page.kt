package testutil

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.velnetro.erp.ZalmeRexActivity
import engine.webview.SystemNativeApi
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** A running web screen, driven as its page would drive it through android_bridge. */
class Page(val controller: ActivityController<out ZalmeRexActivity>) {
    val activity: ZalmeRexActivity get() = controller.get()

    /** The system WebView that renders the page (inside the X5 view when X5 has no core). */
    val webView: WebView get() = findWebView(activity.getWebCore().engine.view)!!

    val api: SystemNativeApi get() = shadowOf(webView).getJavascriptInterface("android_bridge") as SystemNativeApi

    private var nextId = 0

    /** Ends loading the current page as the WebView reports it to its client. */
    fun finishLoading() {
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        ShadowLooper.idleMainLooper()
    }

    /** Calls a handler as the page does and returns the answer script's arguments, or null if none came. */
    fun call(handler: String, args: String = "{}"): Answer? {
        val id = "cb${nextId++}"
        api.callHandler(handler, id, args)
        return answer(id)
    }

    fun exec(service: String, action: String, args: String = "[]"): Answer? {
        val id = "cb${nextId++}"
        api.exec(service, action, id, args)
        return answer(id)
    }

    /** The last answer for callbackId loaded into the page, if it is the last script loaded. */
    fun answer(callbackId: String): Answer? {
        ShadowLooper.idleMainLooper()
        val url = shadowOf(webView).lastLoadedUrl ?: return null
        val prefix = "javascript:kmbridge._handleCallBackFromNative("
        if (!url.startsWith(prefix)) return null
        val args = org.json.JSONArray("[" + url.removePrefix(prefix).removeSuffix(");") + "]")
        if (args.getString(0) != callbackId) return null
        return Answer(args.getInt(1), args.getString(2), args.getInt(3) == 1)
    }

    class Answer(val status: Int, val data: String, val keep: Boolean) {
        val json: JSONObject get() = JSONObject(data)
    }

    companion object {
        fun open(url: String = "https://erp.example/app/index.html", extras: Intent.() -> Unit = {}): Page {
            val intent = Intent(RuntimeEnvironment.getApplication(), ZalmeRexActivity::class.java)
                .putExtra("url", url).apply(extras)
            return Page(Robolectric.buildActivity(ZalmeRexActivity::class.java, intent).setup())
        }

        fun findWebView(view: View): WebView? {
            if (view is WebView) return view
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    findWebView(view.getChildAt(i))?.let { return it }
                }
            }
            return null
        }
    }
}
