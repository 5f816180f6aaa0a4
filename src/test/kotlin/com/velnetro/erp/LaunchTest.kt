/*
 * Starts the app the way the launcher does and checks that it reaches the web screen. It resolves
 * the launch intent for the app's own package, builds StartUpActivity from it and accepts the
 * latest privacy dialog. It then builds ZalmeRexActivity from the intent that StartUpActivity
 * started and checks the web view's last loaded URL against the release_url string. Finally it
 * draws the decor view into a PNG. The steps have to run in this order, because the next activity
 * is only recorded after the accept click. texts walks the visible view tree so each screen's text
 * can be printed.
 */
package com.velnetro.erp

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velnetro.yiqibao.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import testutil.Page
import java.io.File

/** Starts the app from its launcher entry as a user would, accepts the privacy dialog and prints the web screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {

    @Test
    fun launcherStartsPrivacyDialogThenWebScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The !! fails the test at once if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val startUp = Robolectric.buildActivity(StartUpActivity::class.java, launch).setup()
        val dialog = ShadowDialog.getLatestDialog()
        println("privacy dialog: " + texts(dialog.window!!.decorView))
        dialog.findViewById<View>(R.id.btn_accept_privacy_dialog).performClick()

        val next = shadowOf(startUp.get()).nextStartedActivity
        val page = Page(Robolectric.buildActivity(ZalmeRexActivity::class.java, next).setup())
        val url = shadowOf(page.webView).lastLoadedUrl
        println("web screen ${page.activity.javaClass.simpleName} loads $url; shows: " + texts(page.activity.window.decorView))
        assertEquals(app.getString(R.string.release_url), url)

        val root = page.activity.window.decorView
        // createBitmap throws on a width or height of zero, which a decor view that was never laid
        // out can report, so both sides are raised to at least 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The system property launch.screenshot can override the path. The default path is
        // relative, so it resolves against the working directory of the test run.
        val png = File(System.getProperty("launch.screenshot", "target/launch-screen.png"))
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }

    /**
     * Depth-first walk that collects text in child order. A view that is not VISIBLE drops its
     * whole subtree. Any TextView subclass, buttons included, adds its text unless the text is
     * blank.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
