/*
 * Robolectric tests of the start-up path. They check what application start installs, the privacy
 * consent dialog of StartUpActivity and the intent it starts, the deep-link relay of
 * BrowserOpenActivity, the minimum stay of SplashActivity, and SimpleWebActivity. Each test builds
 * an activity with setup(), so it has already run through resume. The test then reads the next
 * started activity from the shadow; Robolectric records that intent but does not create the
 * activity. The privacy-consent state and main_url in PreferenceStore decide whether the dialog
 * appears and which URL is opened.
 */
package com.velnetro.erp

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import app.files.FileDirs
import app.logger.LogManager
import app.logger.xlog.LogFileResolver
import app.prefs.PreferenceStore
import app.x5web.X5EngineFactory
import com.velnetro.yiqibao.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testutil.Page
import zalmerex.core.WebConfig
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * This is a getter rather than a stored value, so every access asks RuntimeEnvironment for the
     * current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun appStartInstallsLoggerUserAgentFilterEngineAndFileAuthority() {
        assertTrue(app is WebArkApplication)
        assertTrue(WebConfig.factory is X5EngineFactory)
        assertEquals(UserAgentAppender, WebConfig.userAgentFilter)
        assertEquals("com.velnetro.yiqibao.FileProvider", FileDirs.AUTHORITIES)
        LogManager.info("started")
        // The file is read right after info() returns, so the line must already be written by
        // then. The !! fails the test if no log file can be resolved.
        assertTrue(File(LogFileResolver.resolveLogFile(app)!!).readText().contains("started"))
    }

    /**
     * The default intent carries no extras, so StartUpActivity starts without an app link.
     */
    private fun startUp(intent: Intent = Intent(app, StartUpActivity::class.java)) =
        Robolectric.buildActivity(StartUpActivity::class.java, intent).setup()

    /**
     * Right after StartUpActivity is set up, the latest dialog is the privacy dialog.
     */
    private fun privacyDialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun firstStartAsksPrivacyConsentThenOpensMainPageWithAppLinkQuery() {
        val intent = Intent(app, StartUpActivity::class.java).putExtra("app_link", "yiqibao://open?order=42")
        val startUp = startUp(intent)
        val dialog = privacyDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<TextView>(R.id.btn_accept_privacy_dialog).performClick()
        val next = shadowOf(startUp.get()).nextStartedActivity
        assertEquals(ZalmeRexActivity::class.java.name, next.component!!.className)
        assertEquals("https://erp.example/app/index.html?order=42", next.getStringExtra("url"))
        assertTrue(next.getBooleanExtra("show_splash", false))
        assertTrue(startUp.get().isFinishing)
    }

    @Test
    fun privacyLinkOpensPolicyAndRefusalExits() {
        val startUp = startUp()
        val content = privacyDialog().findViewById<TextView>(R.id.tv_content_privacy_dialog)
        // single() fails unless the dialog text holds exactly one clickable span.
        val link = (content.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(content)
        val policy = shadowOf(startUp.get()).nextStartedActivity
        assertEquals(SimpleWebActivity::class.java.name, policy.component!!.className)
        assertEquals("https://erp.example/privacy.html", policy.getStringExtra("url"))

        // privacyDialog() still returns the privacy dialog, because the policy screen was only
        // recorded as started and never created.
        privacyDialog().findViewById<TextView>(R.id.btn_refuse_privacy_dialog).performClick()
        assertTrue(startUp.get().isFinishing)
        // The earlier read consumed the policy intent, so null here means that refusing started
        // nothing new.
        assertNull(shadowOf(startUp.get()).nextStartedActivity)
    }

    @Test
    fun acceptedStartOpensSavedMainUrl() {
        // With status.privacy_policy set to 1 no dialog is shown, and the stored main_url is used
        // instead of the built-in page.
        PreferenceStore.putInt("status.privacy_policy", 1)
        PreferenceStore.putString("main_url", "https://saved.example/")
        val next = shadowOf(startUp().get()).nextStartedActivity
        assertEquals("https://saved.example/", next.getStringExtra("url"))
    }

    @Test
    fun deepLinkGoesThroughStartUpWithAppLink() {
        // BrowserOpenActivity passes the whole URI string on as the app_link extra and then
        // finishes.
        val open = Robolectric.buildActivity(BrowserOpenActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("yiqibao://open?x=1"))).setup()
        val next = shadowOf(open.get()).nextStartedActivity
        assertEquals(StartUpActivity::class.java.name, next.component!!.className)
        assertEquals("yiqibao://open?x=1", next.getStringExtra("app_link"))
        assertTrue(open.get().isFinishing)
    }

    @Test
    fun splashStaysAtLeastTwoAndAHalfSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.app_config_name), splash.findViewById<TextView>(R.id.tv_splash).text.toString())
        // Two seconds of looper time alone do not end the splash, because the activity checks the
        // wall clock.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS)
        assertFalse(splash.isFinishing)
        Thread.sleep(2600) // the activity measures the wall clock
        // After more than 2.5 s of real time, 600 ms more of looper time lets the pending check
        // run and finish the screen.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun simpleWebShowsTitleAndLoadsUrl() {
        val intent = Intent(app, SimpleWebActivity::class.java).putExtra("url", "https://erp.example/privacy.html").putExtra("title", "隐私")
        val screen = Robolectric.buildActivity(SimpleWebActivity::class.java, intent).setup().get()
        assertEquals("隐私", screen.findViewById<TextView>(R.id.tv_title_actionbar).text.toString())
        assertEquals("https://erp.example/privacy.html", shadowOf(Page.findWebView(screen.webView)!!).lastLoadedUrl)
    }
}
