/*
 * Robolectric tests drive the media plugin through a Page, which opens the web screen and calls
 * bridge handlers as its page script would. Each test triggers a handler such as take_picture or a
 * file chooser, catches the activity the plugin starts for a result, and plays back a result or
 * permission answer. It then reads the callback script the plugin loaded to check code, path or
 * msg. Callback ids cb0, cb1 and so on follow the order of page.call on one Page, so each
 * assertion depends on how many calls came before it.
 */
package com.velnetro.media

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.core.content.FileProvider
import app.files.FileUtils
import com.velnetro.mediaplugin.R
import com.zhihu.matisse.ui.MatisseActivity
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import testutil.Page
import testutil.waitUntil

@RunWith(RobolectricTestRunner::class)
class AndroidMediaPluginTest {
    /**
     * The Robolectric application, used to grant runtime permissions and to write through content
     * URIs.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test and swaps FileProvider's private static sCache for an empty map by
     * reflection. If that field is absent, getDeclaredField throws and every test in this class
     * fails before it starts.
     */
    @Before
    fun forgetFileProviderRoots() {
        // FileProvider keeps the roots it found first (an earlier test's temporary folders) in a static cache
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
    }

    @Test
    fun takePictureWithTheCameraAnswersThePathOnceThePhotoIsWrittenOrTheErrorWhenCancelled() {
        // Both permissions are granted up front, so take_picture goes straight to the camera
        // intent instead of a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val page = Page.open()
        // There are two rounds, an empty photo and a three-byte one. They answer cb0 and cb1 in
        // that order.
        for (photo in listOf(byteArrayOf(), byteArrayOf(1, 2, 3))) {
            // take_picture answers nothing right away; its answer comes only with the camera
            // result.
            assertNull(page.call("take_picture", """{"type":2}"""))
            val capture = shadowOf(page.activity).nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
            // The plugin hands the camera a content URI for its output file, and the test writes
            // the photo through that URI as a camera app would.
            val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
            assertEquals("com.velnetro.yiqibao.FileProvider", output.authority)
            app.contentResolver.openOutputStream(output)!!.use { it.write(photo) }
            // RESULT_OK comes with a null data intent, so success has to be judged from what was
            // written to the output URI.
            shadowOf(page.activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        }
        // the empty file (no photo taken) got no path, the written one its path
        assertNull(page.answer("cb0"))
        // Expects code 0 and a path whose bytes match the three written bytes.
        val answer = page.answer("cb1")!!.json
        assertEquals(0, answer.getInt("code"))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(answer.getString("path")).readBytes())

        // A third call, cb2, is cancelled instead of completed and must answer with the expected
        // msg.
        page.call("take_picture", """{"type":2}""")
        shadowOf(page.activity).receiveResult(shadowOf(page.activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("已取消", page.answer("cb2")!!.json.getString("msg"))
    }

    @Test
    fun takePictureWithTheCameraDeniedAnswersTheError() {
        val page = Page.open()
        // Without a granted CAMERA permission the plugin requests it instead of starting the
        // camera.
        assertNull(page.call("take_picture", """{"type":2}"""))
        val request = shadowOf(page.activity).lastRequestedPermission
        // Answers every requested permission with PERMISSION_DENIED, sizing the array to however
        // many the plugin asked for.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals("申请摄像头权限被拒绝", page.answer("cb0")!!.json.getString("msg"))
    }

    @Test
    fun takePictureFromTheAlbumAnswersTheChosenPathsOrTheErrorWhenCancelled() {
        // Only read permission is granted, because the album path needs no camera.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // A one-byte a.jpg in the public Pictures directory gives the picker exactly one item at
        // position 0.
        val picture = File(pictures.apply { mkdirs() }, "a.jpg").apply { writeBytes(byteArrayOf(1)) }
        val page = Page.open()
        // type 1 chooses from the album, and select_max 1 is passed through to the picker.
        page.call("take_picture", """{"type":1,"select_max":1}""")
        val pick = shadowOf(page.activity).nextStartedActivityForResult
        // The picker activity is built from the very intent the plugin started, so it runs with
        // the options the plugin set.
        val picker = Robolectric.buildActivity(MatisseActivity::class.java, pick.intent).setup().get()
        // Clicking the first list item and then the apply button makes the picker set its own
        // result.
        picker.listView.performItemClick(null, 0, 0)
        picker.applyButton.performClick()
        // Forwarding the picker's real resultCode and resultIntent makes the plugin parse the
        // picker's own result format; select_paths must hold the absolute path of a.jpg.
        shadowOf(page.activity).receiveResult(pick.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals(picture.absolutePath, page.answer("cb0")!!.json.getJSONArray("select_paths").getString(0))

        // A second call without select_max is cancelled and answers cb1 with the expected msg.
        page.call("take_picture", """{"type":1}""")
        val cancelled = shadowOf(page.activity).nextStartedActivityForResult
        shadowOf(page.activity).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null)
        assertEquals("取消选择", page.answer("cb1")!!.json.getString("msg"))
    }

    @Test
    fun thePagesFileInputGetsTheChosenFileOrAnEmptyAnswerWhenCancelled() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        val page = Page.open()
        // These are minimal FileChooserParams: one file, image types, capture off, and a plain
        // GET_CONTENT intent from createIntent.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        // The file that the first round returns as the chosen one.
        val file = File(app.filesDir, "invoice.pdf").apply { writeText("%PDF") }
        val chosen = mutableListOf<List<Uri>>()
        // The first round returns the file's URI with RESULT_OK; the second cancels with a null
        // intent.
        for (result in listOf(Intent().setData(Uri.fromFile(file)), null)) {
            // The callback records each delivered array, and the !! fails the test if the plugin
            // ever passes null.
            shadowOf(page.webView).webChromeClient!!.onShowFileChooser(page.webView, { chosen.add(it!!.toList()) }, params)
            val chooser = shadowOf(page.activity).nextStartedActivityForResult
            // The plugin wraps the request in a chooser intent rather than starting GET_CONTENT
            // directly.
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            shadowOf(page.activity).receiveResult(chooser.intent, if (result == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
        }
        // The chosen file arrives as a one-element list, and the cancelled round arrives as an
        // empty list rather than null.
        assertEquals(listOf(listOf(Uri.fromFile(file)), listOf()), chosen)
    }

    @Test
    fun longPressOnAnImageOpensTheMenuAndSavingWritesThePicture() {
        // A local MockWebServer serves the picture bytes at /logo.png and a 404 for any other
        // path.
        val server = MockWebServer()
        val picture = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 7, 7)
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/logo.png") MockResponse().setBody(Buffer().write(picture)) else MockResponse().setResponseCode(404)
        })
        // Binding to loopback on port 0 picks a free port; server.url builds request URLs with it.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val page = Page.open()
        // First comes a missing image, expecting the failure toast, then the real one, expecting
        // the success toast. So exactly one saved file should exist at the end.
        for ((path, toast) in listOf("/missing.png" to "保存图片失败", "/logo.png" to "保存成功")) {
            // The shadow reports an image hit-test result for that URL, as a long press on an
            // image would.
            shadowOf(page.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.url(path).toString()))
            // showContextMenu on the engine's view triggers the long-press handling that shows
            // ImageMenuDialog.
            page.activity.getWebCore().engine.view.showContextMenu()
            val menu = ShadowDialog.getLatestDialog() as ImageMenuDialog
            menu.findViewById<View>(R.id.btn_save_media_plugin)!!.performClick()
            // The save result is posted back to the main thread, so the test idles the looper
            // until the menu closes before reading the toast.
            waitUntil { !menu.isShowing }
            // Uses startsWith because the toast text may carry more after the expected prefix.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith(toast))
        }
        // single() fails if the failed download left a SAVE_IMAGE_ file or the successful one
        // wrote more than one.
        val saved = FileUtils.getPicturesDirectory().listFiles { file -> file.name.startsWith("SAVE_IMAGE_") }!!.single()
        assertArrayEquals(picture, saved.readBytes())
        server.shutdown()
    }
}
