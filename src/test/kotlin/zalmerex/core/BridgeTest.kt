/*
 * Robolectric tests cover the web bridge core. They check exec and callHandler answers through the
 * kmbridge._handleCallBackFromNative script, with status 1, -1 or -2, and native calls into page
 * handlers with escaped JSON. They also cover the bridge script loaded when a page finishes,
 * interception of android.css and app assets, tel: links, back-key handling and the user agent.
 * The last two tests build a bare SystemWebViewEngine through WebCoreImpl, with and without
 * plugins.
 */
package zalmerex.core

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import android.content.DialogInterface
import engine.webview.SystemWebViewEngine
import org.robolectric.Robolectric
import testutil.Page

@RunWith(RobolectricTestRunner::class)
class BridgeTest {

    @Test
    fun execRunsPluginActionAndAnswersThroughCallbackScript() {
        val page = Page.open()
        val id = "alert1"
        // The CoreAndroid alert action shows an AlertDialog, and the answer only arrives once the
        // positive button is clicked.
        page.api.exec("CoreAndroid", "alert", id, """["hi"]""")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val answer = page.answer(id)!!
        assertEquals(1, answer.status)
        // click is 0 for the positive button, and keep is false, so this single answer ends the
        // call.
        assertEquals(0, answer.json.getInt("click"))
        assertFalse(answer.keep)
    }

    @Test
    fun unknownServiceOrHandlerAnswersMinusTwoAndBadJsonAnswersError() {
        val page = Page.open()
        // An unknown exec service and an unknown handler both answer -2, while malformed args JSON
        // answers -1.
        assertEquals(-2, page.exec("NoSuchService", "x")!!.status)
        assertEquals(-2, page.call("no_such_handler")!!.status)
        val bad = page.call("save_property", "{not json")!!
        assertEquals(-1, bad.status)
        assertEquals("参数错误", bad.json.getString("msg"))
    }

    @Test
    fun nativeCallsPageHandlerWithQuotedArguments() {
        val page = Page.open()
        // The args hold a single quote, a double quote and a backslash. In the evaluated script,
        // double quotes and backslashes are escaped once more, the single quote is left as is, and
        // the third argument is empty.
        page.activity.getWebCore().callHandler("evt", "{\"a\":\"x'\\\"\"}")
        assertEquals("javascript:kmbridge._callJsHandlerFromNative(\"evt\",\"{\\\"a\\\":\\\"x'\\\\\\\"\\\"}\",\"\");",
            shadowOf(page.webView).lastEvaluatedJavascript)
    }

    @Test
    fun pageFinishLoadsBridgeScript() {
        val page = Page.open()
        // finishLoading fires onPageFinished, after which the last loaded URL must be the bridge
        // script.
        page.finishLoading()
        val script = shadowOf(page.webView).lastLoadedUrl
        assertTrue(script.startsWith("javascript:"))
        assertTrue(script.contains("_handleCallBackFromNative"))
    }

    @Test
    fun interceptsAndroidCssWithStatusBarHeightAndAppAssets() {
        val page = Page.open()
        val client = shadowOf(page.webView).webViewClient
        fun load(url: String) = client.shouldInterceptRequest(page.webView, url)
        // The stylesheet comes back with its placeholders filled: no %s or {%value} remain, and
        // the status-bar variable is set.
        val css = String(load("https://erp.example/css/android.css")!!.data.readBytes())
        assertFalse(css.contains("%s"))
        assertFalse(css.contains("{%value}"))
        assertTrue(css.contains("--android-status-bar-height:"))
        // A URL with app_assets=kmbridge.js serves that bundled asset as JavaScript.
        val asset = load("https://erp.example/x?app_assets=kmbridge.js")!!
        assertEquals("text/javascript", asset.mimeType)
        assertTrue(String(asset.data.readBytes()).contains("kmbridge"))
        // Other URLs return null, so the WebView loads them itself.
        assertNull(load("https://erp.example/index.html"))
    }

    @Test
    fun telLinksGoToDialerAndOtherLinksStayInPage() {
        val page = Page.open()
        val client = shadowOf(page.webView).webViewClient
        // A tel: link is consumed (true) and starts an intent with the same URI, while an https
        // link stays in the WebView (false).
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "tel:10086"))
        assertEquals(Uri.parse("tel:10086"), shadowOf(page.activity).nextStartedActivity.data)
        assertFalse(client.shouldOverrideUrlLoading(page.webView, "https://erp.example/next"))
    }

    @Test
    fun backGoesBackInHistoryThenOverriddenBackIsSentToPage() {
        val page = Page.open()
        // With history present, back calls goBack once and does not finish the activity.
        shadowOf(page.webView).setCanGoBack(true)
        page.activity.onBackPressed()
        assertEquals(1, shadowOf(page.webView).goBackInvocations)
        assertFalse(page.activity.isFinishing)

        // Once the page overrides backbutton, back is sent to the page as a handler call and
        // goBack is not called again.
        page.call("override_key_event", """{"key_events":["backbutton"]}""")
        page.activity.onBackPressed()
        assertTrue(shadowOf(page.webView).lastEvaluatedJavascript.contains("_callJsHandlerFromNative(\"backbutton\""))
        assertEquals(1, shadowOf(page.webView).goBackInvocations)
    }

    @Test
    fun userAgentCarriesAppTag() {
        val page = Page.open()
        val ua = page.webView.settings.userAgentString
        // The user agent must include the app's tag.
        assertTrue(ua, ua.contains("YiQiBao"))
    }

    @Test
    fun systemEngineLoadsPagesAndExposesBridge() {
        // A plain FragmentActivity hosts the engine, with no plugin entries and an empty map.
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val core = WebCoreImpl(SystemWebViewEngine(activity))
        core.init(PluginHostImpl(activity) { _, _ -> }, listOf(), mapOf())
        core.loadUrl("https://erp.example/")
        val webView = (core.engine as SystemWebViewEngine).webView
        assertEquals("https://erp.example/", shadowOf(webView).lastLoadedUrl)
        val api = shadowOf(webView).getJavascriptInterface("android_bridge") as engine.webview.SystemNativeApi
        // null args to an unknown handler still answer -2 through callback c1.
        api.callHandler("none", "c1", null)
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:kmbridge._handleCallBackFromNative(\"c1\",-2,"))
    }

    /**
     * Serves p() for URLs ending in /p.js and returns null for the rest.
     */
    class PageScriptPlugin : Plugin() {
        override fun interceptRequest(url: String) =
            if (url.endsWith("/p.js")) WebEngine.WebResponse("text/javascript", "utf-8", "p()".byteInputStream()) else null
    }

    @Test
    fun systemEngineKeepsAnEarlierPluginsInterceptionAndGivesFilePagesNoFileAccess() {
        val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val core = WebCoreImpl(SystemWebViewEngine(activity))
        // The intercepting plugin is listed before a plain Plugin, and the response must still
        // come from it.
        val entries = listOf(PluginEntry("p", PageScriptPlugin::class.java.name, true), PluginEntry("plain", Plugin::class.java.name, true))
        core.init(PluginHostImpl(activity) { _, _ -> }, entries, mapOf())
        val webView = (core.engine as SystemWebViewEngine).webView
        val response = shadowOf(webView).webViewClient.shouldInterceptRequest(webView, "https://erp.example/p.js")!!
        assertEquals("p()", String(response.data.readBytes()))
        // All three file-access settings must be off.
        assertFalse(webView.settings.allowFileAccess)
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
    }
}
