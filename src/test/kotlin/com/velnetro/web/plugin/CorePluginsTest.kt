/*
 * Robolectric tests call core bridge handlers through a Page and check their visible effects.
 * These are a toast, a browsable VIEW intent, the activity finishing, status-bar info, the
 * requested orientation, and a property that is saved, read back and removed. An unknown event
 * name must be rejected.
 */
package com.velnetro.web.plugin

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testutil.Page

@RunWith(RobolectricTestRunner::class)
class CorePluginsTest {

    @Test
    fun coreAndroidToastBrowserAndExit() {
        val page = Page.open()
        // The toast handler answers status 1 and shows the text unchanged.
        assertEquals(1, page.call("native_toast", """{"text":"你好"}""")!!.status)
        assertEquals("你好", ShadowToast.getTextOfLatestToast())

        page.call("open_in_system_browser", """{"url":"https://erp.example/help"}""")
        val browser = shadowOf(page.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://erp.example/help"), browser.data)
        // The browser intent must carry CATEGORY_BROWSABLE besides the URL.
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))

        page.call("exit_window")
        assertTrue(page.activity.isFinishing)
    }

    @Test
    fun windowsStatusBarAndOrientation() {
        val page = Page.open()
        // Expects code 0 and support_draw_status_bar 1; height is only checked to be present.
        val bar = page.call("get_status_bar_height")!!.json
        assertEquals(0, bar.getInt("code"))
        assertTrue(bar.has("height"))
        assertEquals(1, bar.getInt("support_draw_status_bar"))

        // app_orientation 1 gives landscape and 0 gives portrait.
        page.call("set_windows_orientation", """{"app_orientation":1}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.requestedOrientation)
        page.call("set_windows_orientation", """{"app_orientation":0}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.requestedOrientation)
    }

    @Test
    fun storageSavesReadsAndRemovesProperties() {
        val page = Page.open()
        assertEquals(1, page.call("save_property", """{"key":"k","value":"v"}""")!!.status)
        assertEquals("v", page.call("get_property", """{"key":"k"}""")!!.json.getString("value"))
        page.call("remove_property", """{"key":"k"}""")
        // isNull is true for a missing key as well as a JSON null value.
        assertTrue(page.call("get_property", """{"key":"k"}""")!!.json.isNull("value"))
    }

    @Test
    fun eventBridgeRejectsUnknownEvents() {
        val page = Page.open()
        // An unrecognized event name answers -1 with the expected msg.
        val answer = page.call("dispatch_event", """{"event":"event_other"}""")!!
        assertEquals(-1, answer.status)
        assertEquals("参数错误", answer.json.getString("msg"))
    }
}
