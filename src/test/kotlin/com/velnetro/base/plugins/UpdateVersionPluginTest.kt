/*
 * Tests the download_install_apk handler. The page call opens a DownloadProgressDialog that
 * downloads a 600,000-byte apk and shows progress and status text. It saves the file in the
 * download directory. It then either starts the installer with a content URI or first asks for the
 * unknown-sources permission. The file comes from a MockWebServer, or from a raw socket when the
 * download must pause part way. waitForStatus polls the dialog's views on the main looper while
 * the download runs in the background.
 */
package com.velnetro.base.plugins

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.widget.TextView
import app.files.FileDirs
import com.velnetro.stockout.config.download.DownloadProgressDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import testutil.Page
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** download_install_apk from the page: the download dialog, the file and the installer. */
@RunWith(RobolectricTestRunner::class)
class UpdateVersionPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }
    /**
     * Byte values follow their index, so a chunk written in the wrong place changes the file and
     * fails assertArrayEquals.
     */
    private val apk = ByteArray(600_000) { (it % 251).toByte() }

    private fun serveApk() = server.enqueue(
        MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(apk))
    )

    /** Serves the apk from a socket of its own, holding its last bytes back until [rest] opens. */
    private fun serveApkInTwoParts(rest: CountDownLatch): String {
        // Port 0 picks a free port, and a backlog of 1 is enough for the single connection served.
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            socket.accept().use { client ->
                val request = client.getInputStream().bufferedReader()
                // Reads and ignores the request headers up to the blank line that ends them.
                while (request.readLine().isNotEmpty()) continue
                val out = client.getOutputStream()
                // Content-Length states the full size, so after the first part the client knows
                // the file is incomplete and keeps waiting.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/vnd.android.package-archive\r\nContent-Length: ${apk.size}\r\n\r\n".toByteArray())
                // 450,000 of 600,000 bytes is 75%, so progress sits strictly between 1 and 99
                // until the latch opens.
                out.write(apk, 0, 450_000)
                out.flush()
                rest.await()
                out.write(apk, 450_000, apk.size - 450_000)
            }
            socket.close()
        }
        // The last path segment, without the query, is the name assertInstallerGets looks for in
        // the download directory.
        return "http://127.0.0.1:${socket.localPort}/app/yiqibao.apk?t=1"
    }

    private fun openDialog(page: Page, url: String = server.url("/app/yiqibao.apk?t=1").toString()): DownloadProgressDialog {
        val args = """{"path":"$url","force":0,"version":"1.0.3"}"""
        // The handler answers status 1 at once. The dialog fragment appears only after the main
        // looper runs.
        assertEquals(1, page.call("download_install_apk", args)!!.status)
        ShadowLooper.idleMainLooper()
        return page.activity.supportFragmentManager.findFragmentByTag("DownloadProgressDialog") as DownloadProgressDialog
    }

    private fun waitForStatus(dialog: DownloadProgressDialog, text: String, also: () -> Boolean = { true }): TextView {
        // 500 tries of 20 ms give about ten seconds. also() lets a caller require more than the
        // status text.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (dialog.updateEnd!!.text == text && also()) return dialog.updateEnd!!
            Thread.sleep(20)
        }
        throw AssertionError("status stayed ${dialog.updateEnd!!.text}")
    }

    private fun assertInstallerGets(intent: Intent) {
        // Checks the saved bytes first, then that the intent is VIEW with the apk MIME type and a
        // content URI from FileDirs, with read permission granted.
        val file = File(FileDirs.getDownloadDir(app), "yiqibao.apk")
        assertArrayEquals(apk, file.readBytes())
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(FileDirs.getUriForFile(app, file), intent.data)
        assertEquals("content", intent.data!!.scheme)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Before
    fun forgetOtherTestsFolders() {
        // FileProvider keeps its roots per authority in a static cache; each test has other folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stop() = server.shutdown()

    @Test
    fun downloadsShowsCompletedAndInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val rest = CountDownLatch(1)
        val page = Page.open()
        val dialog = openDialog(page, serveApkInTwoParts(rest))
        waitForStatus(dialog, "下载中") { dialog.updateProgress!!.progress in 1..99 }
        // While downloading, the percent text is the progress number with "% " and a trailing
        // space. After completion it is "100%".
        assertEquals("${dialog.updateProgress!!.progress}% ", dialog.updatePrecent!!.text)
        assertFalse(dialog.installBtn!!.isEnabled)
        rest.countDown()
        waitForStatus(dialog, "下载完成")
        assertEquals(100, dialog.updateProgress!!.progress)
        assertEquals("100%", dialog.updatePrecent!!.text)
        assertTrue(dialog.installBtn!!.isEnabled)
        // Installs are allowed here, so completion starts the installer directly.
        assertInstallerGets(shadowOf(page.activity).nextStartedActivity)

        // a recreated screen restores the dialog, which finds the finished download in its cached state
        page.controller.recreate()
        ShadowLooper.idleMainLooper()
        val restored = page.activity.supportFragmentManager.findFragmentByTag("DownloadProgressDialog") as DownloadProgressDialog
        assertEquals("下载完成", restored.updateEnd!!.text)
    }

    @Test
    fun failedDownloadOffersRetryAndInstallAsksForPermission() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The first request gets a 404, so the download fails and the status text becomes the
        // retry prompt. Clicking it makes a second request, answered by serveApk.
        server.enqueue(MockResponse().setResponseCode(404))
        val page = Page.open()
        val dialog = openDialog(page)
        val status = waitForStatus(dialog, "下载失败，点击重试")

        serveApk()
        status.performClick()
        waitForStatus(dialog, "下载完成")
        // With installs not allowed, completion opens the unknown-sources settings for a result
        // instead of the installer. Allowing installs and returning RESULT_OK then starts the
        // installer.
        val ask = shadowOf(page.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(page.activity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertInstallerGets(shadowOf(page.activity).nextStartedActivity)
    }

    @Test
    fun missingArgumentsAnswerAnError() {
        // Only path is given, without force or version, so the answer is status -1 with code -4.
        val answer = Page.open().call("download_install_apk", """{"path":"x"}""")!!
        assertEquals(-1, answer.status)
        assertEquals(-4, answer.json.getInt("code"))
    }
}
