/*
 * Tests ZalmeRexActivity through testutil.Page. Page.open builds the screen with extras set by the
 * lambda, and page.call sends a bridge call to it. The tests cover the first load, starting the
 * splash for a result, and forwarding an app link as a JavaScript bridge call only after the page
 * has finished loading. They also cover how an extra title and the page's own title interact, the
 * open_window call that starts SecondWebActivity, and the debug dialog that stores custom
 * environment URLs in PreferenceStore and restarts through StartUpActivity.
 */
package com.velnetro.erp

import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.prefs.PreferenceStore
import com.velnetro.yiqibao.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testutil.Page

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {

    @Test
    fun mainPageLoadsUrlOpensSplashAndForwardsAppLinkOnceThePageIsReady() {
        // main and show_splash together make the screen start SplashActivity for a result. The app
        // link is kept until the page is ready.
        val page = Page.open { putExtra("main", true).putExtra("show_splash", true).putExtra("app_link", "yiqibao://open?a=1") }
        assertEquals("https://erp.example/app/index.html", shadowOf(page.webView).lastLoadedUrl)
        assertEquals(SplashActivity::class.java.name, shadowOf(page.activity).nextStartedActivityForResult.intent.component!!.className)
        // Before the load finishes, no script has been evaluated, so the app link is still
        // waiting.
        assertNull(shadowOf(page.webView).lastEvaluatedJavascript)

        page.finishLoading()
        val script = shadowOf(page.webView).lastEvaluatedJavascript
        // The script is passed as the assertion message, so a failure shows what was evaluated.
        // The query open?a=1 must appear inside the applink_from_browser handler call.
        assertTrue(script, script.startsWith("javascript:kmbridge._callJsHandlerFromNative(\"applink_from_browser\",") && script.contains("open?a=1"))
    }

    @Test
    fun extraBundleShowsToolbarWithTitleAndPageTitleDoesNotReplaceIt() {
        // showToolbar set to 1 makes the toolbar visible, and the title from the bundle takes
        // priority over the title of the page.
        val page = Page.open { putExtra("extra", androidx.core.os.bundleOf("showToolbar" to 1, "title" to "订单")) }
        val title = page.activity.findViewById<TextView>(R.id.tv_title_actionbar)
        assertEquals(View.VISIBLE, page.activity.findToolbar()!!.visibility)
        assertEquals("订单", title.text.toString())
        // A title received later from the page leaves the bundle title in place.
        shadowOf(page.webView).webChromeClient!!.onReceivedTitle(page.webView, "页面")
        assertEquals("订单", title.text.toString())
    }

    @Test
    fun pageTitleIsShownWithoutExtraTitle() {
        val page = Page.open()
        shadowOf(page.webView).webChromeClient!!.onReceivedTitle(page.webView, "页面")
        assertEquals("页面", page.activity.findViewById<TextView>(R.id.tv_title_actionbar).text.toString())
    }

    @Test
    fun openWindowStartsSecondScreenWithToolbarDefaults() {
        val page = Page.open()
        // Only url and title are given. The next screen still gets an extra bundle with
        // showToolbar set to 1 and the given title.
        page.call("open_window", """{"url":"https://erp.example/detail","title":"详情"}""")
        val next = shadowOf(page.activity).nextStartedActivity
        assertEquals(SecondWebActivity::class.java.name, next.component!!.className)
        assertEquals("https://erp.example/detail", next.getStringExtra("url"))
        val extra = next.getBundleExtra("extra")!!
        assertEquals(1, extra.getInt("showToolbar"))
        assertEquals("详情", extra.getString("title"))
    }

    @Test
    fun debugEventOpensEnvironmentDialogToAddClearAndSelect() {
        val page = Page.open()
        page.call("dispatch_event", """{"event":"event_app_debug"}""")
        val dialog = ShadowDialog.getLatestDialog()
        val list = dialog.findViewById<ListView>(R.id.list_env)
        // Two built-in environments are listed before any custom one is added.
        assertEquals(2, list.adapter.count)

        dialog.findViewById<EditText>(R.id.et_env_dialog).setText("https://dev.example/")
        dialog.findViewById<View>(R.id.btn_add_env_dialog).performClick()
        // Add stores the URL in the customenv string set, and the list grows from 2 to 3 entries.
        assertEquals(setOf("https://dev.example/"), PreferenceStore.getStringSet("customenv"))
        assertEquals(3, list.adapter.count)
        dialog.findViewById<View>(R.id.btn_clear_env_dialog).performClick()
        // Clear empties the set. Position 1 below still refers to a built-in entry.
        assertEquals(emptySet<String>(), PreferenceStore.getStringSet("customenv"))

        // Picking position 1 stores the test environment as main_url. The screen then restarts
        // through StartUpActivity and finishes itself.
        shadowOf(list).performItemClick(1)
        assertEquals("https://erp-test.example/app/index.html", PreferenceStore.getString("main_url", null))
        assertEquals(StartUpActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
        assertTrue(page.activity.isFinishing)
    }
}
