/*
 * Tests scan-broadcast mode. When enabled, with a broadcast action and extra key saved, a matching
 * broadcast makes the page evaluate a script that writes the code into the focused element. Enter
 * is then sent as key down and key up to the focused view. Turning the mode off again stops this,
 * even with the config still saved.
 */
package com.velnetro.base.plugins

import android.content.Intent
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testutil.Page
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScanBroadcastPluginTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun scannerBroadcastTypesItsCodeIntoTheFocusedFieldAndSendsEnter() {
        ScanBroadcastPlugin.setEnabled(app, true)
        ScanBroadcastPlugin.saveConfig("com.scanner.ACTION_DECODE", "barcode_string")
        val page = Page.open()
        val keys = mutableListOf<Int>()
        // the page has the focus: Robolectric's WebView takes none, so its X5 frame stands in for it
        val pageView = page.activity.getWebCore().engine.view
        pageView.isFocusable = true
        assertTrue(pageView.requestFocus())
        // Each event is recorded as action × 1000 + keyCode, so down and up differ: Enter down is
        // 66 and up is 1066. Returning false lets the view handle the key as usual.
        pageView.setOnKeyListener { _, keyCode, event -> keys += event.action * 1000 + keyCode; false }

        // The code contains a double quote, to check that it is escaped as \" inside the script's
        // string literal.
        app.sendBroadcast(Intent("com.scanner.ACTION_DECODE").putExtra("barcode_string", "69012\"34"))
        ShadowLooper.idleMainLooper()

        val script = shadowOf(page.webView).lastEvaluatedJavascript
        assertTrue(script, script.contains("var e=document.activeElement;"))
        assertTrue(script, script.contains("e.value=\"69012\\\"34\";"))
        // The Enter events come only once the clock moves on, and 50 ms is enough for both.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        assertEquals(listOf(KeyEvent.KEYCODE_ENTER, 1000 + KeyEvent.KEYCODE_ENTER), keys)
    }

    @Test
    fun withTheModeOffABroadcastTypesNothing() {
        ScanBroadcastPlugin.saveConfig("com.scanner.ACTION_DECODE", "barcode_string")
        ScanBroadcastPlugin.setEnabled(app, true)
        ScanBroadcastPlugin.setEnabled(app, false)
        val page = Page.open()

        app.sendBroadcast(Intent("com.scanner.ACTION_DECODE").putExtra("barcode_string", "123"))
        // A full second of idle time lets any delayed work run, so a null script shows nothing was
        // evaluated at all.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)

        assertNull(shadowOf(page.webView).lastEvaluatedJavascript)
    }
}
