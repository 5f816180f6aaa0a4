/*
 * Robolectric tests check native_scan. Type 2 puts QrConfig.TYPE_BARCODE in the scanner intent's
 * config, and the scanner's result comes back as content. Types 0 and 4 answer -1 with the type in
 * the msg and start nothing.
 */
package com.velnetro.scanner

import cn.bertsir.zbar.QrActivity
import cn.bertsir.zbar.QrConfig
import cn.bertsir.zbar.QrManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testutil.Page

@RunWith(RobolectricTestRunner::class)
class ScanPluginTest {

    @Test
    fun nativeScanOpensTheScannerWithTheTypeAndAnswersItsContent() {
        val page = Page.open()
        // There is no immediate answer; it comes with the scanner result.
        assertNull(page.call("native_scan", """{"type":2}"""))
        val started = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(QrConfig.TYPE_BARCODE, (started.intent.getSerializableExtra(QrManager.EXTRA_CONFIG) as QrConfig).scanType)

        // The scanner is built from the plugin's own intent and driven through its text input and
        // confirm button.
        val scanner = Robolectric.buildActivity(QrActivity::class.java, started.intent).setup().get()
        scanner.contentInput.setText("6901234567892")
        scanner.confirmButton.performClick()
        // The scanner's actual result code and intent are passed back to the page's activity.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        assertEquals("6901234567892", page.answer("cb0")!!.json.getString("content"))
    }

    @Test
    fun aTypeOutsideOneToThreeAnswersTheErrorWithoutOpeningTheScanner() {
        val page = Page.open()
        for (type in listOf(0, 4)) {
            val answer = page.call("native_scan", """{"type":$type}""")!!
            assertEquals(-1, answer.status)
            assertEquals("参数错误，type:$type", answer.json.getString("msg"))
        }
        // null means no activity was started for either bad type.
        assertNull(shadowOf(page.activity).nextStartedActivityForResult)
    }
}
