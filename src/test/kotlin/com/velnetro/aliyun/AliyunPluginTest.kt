/*
 * Drives the page's upload_log handler against a local OssServer. The server's endpoint reaches
 * the app through the app.oss.endpoint system property, which is set before each test and cleared
 * after it. uploadLog calls the handler with a user, a company and a key id, then polls for the
 * answer, because the upload runs on its own thread. The server keeps what it received in objects,
 * keyed by object name. That lets a test check the path the log file went to and what it held.
 */
package com.velnetro.aliyun

import app.logger.LogManager
import app.logger.xlog.LogFileResolver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ossserver.OssServer
import testutil.Page
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AliyunPluginTest {
    /**
     * Uploads signed with any other key id are refused with InvalidAccessKeyId, as the second test
     * shows.
     */
    private val server = OssServer("key-id")

    @Before
    fun startServer() {
        server.start()
        System.setProperty("app.oss.endpoint", server.endpoint)
    }

    @After
    fun stopServer() {
        System.clearProperty("app.oss.endpoint")
        server.stop()
    }

    /** Calls upload_log as the page does and waits for the answer the upload thread sends. */
    private fun Page.uploadLog(callbackId: String, accessKeyId: String): Page.Answer {
        api.callHandler("upload_log", callbackId,
            """{"userId":"U7","companyId":"C3","accessKeyId":"$accessKeyId","accessKeySecret":"top-secret"}""")
        // 200 polls of 50 ms give the upload thread about ten seconds before the test fails.
        repeat(200) {
            answer(callbackId)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no answer to $callbackId")
    }

    @Test
    fun uploadLogPutsTodaysLogFileUnderTheCompanyAndUser() {
        val page = Page.open()
        // Writing a line makes today's log file exist and hold text the upload can be checked for.
        LogManager.info("line for the upload")

        val answer = page.uploadLog("up", "key-id")

        assertEquals(1, answer.status)
        assertEquals(0, answer.json.getInt("code"))
        val logFile = File(LogFileResolver.resolveLogFile(RuntimeEnvironment.getApplication())!!)
        val (name, content) = server.objects.entries.single()
        // The object name is a fixed folder, then company C3, user U7 and a number joined by
        // underscores, then the local log file's own name.
        assertTrue(name, name.matches(Regex("erp-qd/mobile-dev/upload/android/C3_U7_\\d+_" + logFile.name)))
        assertTrue(String(content).contains("line for the upload"))
    }

    @Test
    fun uploadLogAnswersErrorForARefusedKeyOrAMissingFile() {
        val page = Page.open()
        LogManager.info("line")

        val refused = page.uploadLog("refused", "other-id")
        assertEquals(-1, refused.status)
        assertTrue(refused.json.getString("msg"), refused.json.getString("msg").contains("InvalidAccessKeyId"))

        // no log folder, so no log file (the logger can't write one either)
        File(LogFileResolver.resolveLogFile(RuntimeEnvironment.getApplication())!!).parentFile!!.deleteRecursively()
        val missing = page.uploadLog("missing", "key-id")
        assertEquals(-1, missing.status)
        assertTrue(missing.json.getString("msg").contains("local file not found"))
        assertTrue(server.objects.isEmpty())
    }
}
