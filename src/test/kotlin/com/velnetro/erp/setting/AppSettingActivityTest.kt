/*
 * Robolectric tests of AppSettingActivity. They cover the device information shown, the filter to
 * a single module, the choice of web core, the assets proxy switch, the interceptor broadcasts,
 * the TTS module, the voice app download, the scan broadcast configuration and the PDA beep. The
 * helpers open the screen with string extras and idle the main looper after every click or dialog
 * button, so posted work, dialogs and toasts are in place before anything is asserted. Two tests
 * change process-wide state, the forced flag in QbSdk and the base URL of HttpClient, and put it
 * back in finally blocks.
 */
package com.velnetro.erp.setting

import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Build
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.net.HttpClient
import com.tencent.smtt.sdk.QbSdk
import com.velnetro.base.plugins.ScanBroadcastPlugin
import com.velnetro.pda.DefaultPdaManager
import com.velnetro.pda.PDAPlugin
import com.velnetro.web.plugin.CoreAndroidPlugin
import com.velnetro.yiqibao.R
import core.common.ui.dialog.ScanConfigDialog
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import testutil.Page
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppSettingActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Each pair becomes a string extra. setup() drives the activity through resume before it is
     * returned.
     */
    private fun open(vararg extras: Pair<String, String>): AppSettingActivity {
        val intent = Intent(app, AppSettingActivity::class.java)
        extras.forEach { intent.putExtra(it.first, it.second) }
        return Robolectric.buildActivity(AppSettingActivity::class.java, intent).setup().get()
    }

    /**
     * Runs every task that is queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun AppSettingActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    private fun AppSettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun AppSettingActivity.checked(id: Int) = findViewById<CompoundButton>(id).isChecked

    /**
     * The cast fails if the latest dialog is not an androidx AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * last() throws when no broadcast has that action, so a bare call is enough to check that one
     * was sent.
     */
    private fun lastBroadcast(action: String) =
        shadowOf(app).broadcastIntents.last { it.action == action }

    @Test
    fun opensWithTitleDeviceInfoAndShowsOnlyTheChosenModule() {
        // The ID is set before the screen opens so that the screen shows it.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        val all = open()
        assertEquals("应用设置", all.text(R.id.tv_title_setting))
        assertEquals(Build.VERSION.SDK_INT.toString(), all.text(R.id.tv_os_version))
        assertEquals(Build.BRAND, all.text(R.id.tv_brand))
        assertEquals(Build.HARDWARE, all.text(R.id.tv_hardware))
        assertEquals("a1b2c3", all.text(R.id.tv_android_id))
        assertEquals(Build.MODEL, all.text(R.id.tv_model))

        // With module set to tts, only module_tts stays visible and the other modules are GONE.
        val tts = open("title" to "语音设置", "module" to "tts")
        assertEquals("语音设置", tts.text(R.id.tv_title_setting))
        assertEquals(View.VISIBLE, tts.findViewById<View>(R.id.module_tts).visibility)
        assertEquals(View.GONE, tts.findViewById<View>(R.id.module_web).visibility)
        assertEquals(View.GONE, tts.findViewById<View>(R.id.module_device_scan).visibility)
    }

    @Test
    fun webCoreSwitchIsConfirmedStoredAndAsksForRestart() {
        val activity = open()
        // X5 is checked by default. Clicking the core that is already chosen asks nothing, so no
        // dialog appears.
        assertTrue(activity.checked(R.id.cb_x5_core))
        activity.click(R.id.click_use_x5_core)
        assertEquals(null, ShadowDialog.getLatestDialog())

        activity.click(R.id.click_use_system_core)
        // Cancelling keeps X5 checked. isX5Core answers false here when given false as its second
        // argument.
        latestDialog().press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.checked(R.id.cb_x5_core))
        assertFalse(CoreAndroidPlugin.isX5Core(app, false))

        activity.click(R.id.click_use_system_core)
        latestDialog().press(DialogInterface.BUTTON_POSITIVE)
        // Confirming shows a follow-up dialog asking for a restart. The choice persists: a newly
        // opened screen shows the system core, and isX5Core answers false even with true as its
        // second argument.
        assertEquals("已切换,请重启App", latestDialog().message())
        assertTrue(activity.checked(R.id.cb_system_core))
        assertFalse(activity.checked(R.id.cb_x5_core))
        assertFalse(CoreAndroidPlugin.isX5Core(app, true))
        assertTrue(open().checked(R.id.cb_system_core))

        // The next start applies the choice to the X5 SDK; the flag is static for the whole run.
        try {
            // Running the application's onCreate again applies the stored choice to QbSdk. The
            // finally block clears the flag even when the assertion fails.
            app.onCreate()
            assertTrue(QbSdk.getIsSysWebViewForcedByOuter())
        } finally {
            QbSdk.unForceSysWebView()
        }
    }

    @Test
    fun assetsShowsTheProxyStateAndSwitchesItForTheWebScreen() {
        val page = Page.open()
        val client = shadowOf(page.webView).webViewClient
        // Asks the open web screen's client for kmbridge.js through app_assets. A non-null
        // response means the local asset proxy serves the request.
        fun served() = client.shouldInterceptRequest(page.webView, "https://erp.example/x?app_assets=kmbridge.js") != null
        val activity = open()
        // Lets the state loaded at start reach the radio buttons before they are read.
        idle()
        assertTrue(activity.checked(R.id.rb_on_assets))
        assertFalse(activity.checked(R.id.rb_off_assets))

        // Switching the proxy off takes effect on the web screen that is already open, without
        // reopening it.
        activity.click(R.id.rb_off_assets)
        assertEquals("已关闭加速", ShadowToast.getTextOfLatestToast())
        assertFalse(served())
        activity.click(R.id.rb_on_assets)
        assertTrue(served())
    }

    @Test
    fun interceptorButtonsSendSwitchAndLogBroadcasts() {
        val activity = open()
        val switch = "com.velnetro.ajaxplugin.AjaxInterceptorPlugin.switch"
        activity.click(R.id.rb_on_interceptor)
        // The switch extra is 1 for on and 0 for off. The default of -1 would show that the extra
        // is missing.
        assertEquals(1, lastBroadcast(switch).getIntExtra("switch", -1))
        activity.click(R.id.rb_off_interceptor)
        assertEquals(0, lastBroadcast(switch).getIntExtra("switch", -1))
        activity.click(R.id.click_interceptor_log)
        lastBroadcast("com.velnetro.ajaxplugin.AjaxInterceptorPlugin.show_log")
    }

    @Test
    fun ttsShowsVoiceAppAndDefaultEngineThenPlaysAfterInit() {
        val voiceApp = "com.iflytek.vflynote"
        // Installs a package with a TTS service that matches the engine intent filter, and makes
        // it the default synthesizer. The screen then reports the voice app as installed and hides
        // the download button.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = voiceApp })
        val service = ComponentName(voiceApp, "$voiceApp.TtsService")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        shadowOf(app.packageManager).addIntentFilterForService(
            service, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        )
        Settings.Secure.putString(app.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH, voiceApp)

        val activity = open()
        assertEquals("已安装", activity.text(R.id.error_xunfei))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_download_xunfei).visibility)
        val module = activity.getModules().filterIsInstance<TTSModule>().single()
        // The init callback is fired by hand through the shadow. SUCCESS updates the status text
        // of the setting.
        shadowOf(module.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("已设置完成", activity.text(R.id.error_tts_setting))

        activity.click(R.id.btn_play_text)
        // Pressing play before the init button only shows a toast, even though the module's own
        // engine has already reported its init.
        assertEquals("请先初始化", ShadowToast.getTextOfLatestToast())
        activity.click(R.id.btn_init_tts)
        activity.click(R.id.btn_play_text)
        // The init button creates a new TextToSpeech, so the last instance created is the one that
        // speaks.
        val engineTts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("语音播报测试", shadowOf(engineTts).lastSpokenText)
    }

    @Test
    fun ttsWithoutVoiceAppOffersTheDownloadDialog() {
        // The server answers the first request with a 404. Port 0 on loopback lets the system
        // choose a free port.
        val server = MockWebServer()
        server.enqueue(MockResponse().setResponseCode(404))
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val base = server.url("/").toString()
        // Every download request of the app goes to the local server; resetBaseUrl drops the services
        // made on another client, before and after.
        HttpClient.init(app, false, base, okhttpBuilder = {
            it.addInterceptor { chain ->
                val url: HttpUrl = chain.request().url()
                // Only the scheme, host and port are rewritten, so the path asserted below is the
                // app's own download path.
                chain.proceed(chain.request().newBuilder()
                    .url(url.newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()).build())
            }
        }).resetBaseUrl(base)
        try {
            // No voice app is installed in this test, so the screen reports it as missing and
            // offers the download.
            val controller = Robolectric.buildActivity(AppSettingActivity::class.java).setup()
            val activity = controller.get()
            assertEquals("还没安装", activity.text(R.id.error_xunfei))
            activity.click(R.id.btn_download_xunfei)
            val dialog = activity.supportFragmentManager.findFragmentByTag("DownloadProgressDialog") as DialogFragment
            assertTrue(dialog.dialog!!.isShowing)
            // takeRequest waits up to 5 s. The !! fails the test if no request arrived in that
            // time.
            assertEquals("/mobile-dev/download/VoiceNote_1322.apk", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
            // Lets the dialog take the answer (404) before it is closed below.
            val status = dialog.dialog!!.findViewById<TextView>(R.id.tv_status_dialog_download)
            // Polls at most 100 times with 50 ms sleeps, about 5 s in all. Each round idles the
            // main looper so that the failure status can reach the dialog.
            for (i in 1..100) {
                idle()
                if (status.text == "下载失败，点击重试") break
                Thread.sleep(50)
            }
            assertEquals("下载失败，点击重试", status.text.toString())

            // Back from installing it: the screen checks again and closes the dialog.
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.iflytek.vflynote" })
            // Pausing and resuming makes the screen check the package again, which finds the app
            // and removes the download dialog.
            controller.pause().resume()
            idle()
            assertEquals("已安装", activity.text(R.id.error_xunfei))
            assertEquals(null, activity.supportFragmentManager.findFragmentByTag("DownloadProgressDialog"))
        } finally {
            server.shutdown()
            // Runs even when an assertion fails, and restores the base URL on the shared client.
            HttpClient.instance.resetBaseUrl(base)
        }
    }

    @Test
    fun scanBroadcastEnableAsksConfigAndDisableClearsIt() {
        val activity = open()
        // Scan broadcast mode starts out disabled.
        assertFalse(activity.checked(R.id.cb_scan_broadcast))
        activity.click(R.id.click_use_scan_broadcast)
        val config = ShadowDialog.getLatestDialog() as ScanConfigDialog
        config.findViewById<EditText>(R.id.et_scan_action)!!.setText("scanner.ACTION")
        config.findViewById<EditText>(R.id.et_scan_data_key)!!.setText("barcode")
        // Confirming stores the action and the data key and enables the mode. A restart notice
        // follows.
        config.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(ScanBroadcastPlugin.isEnabled(app))
        assertEquals("scanner.ACTION" to "barcode", ScanBroadcastPlugin.readConfig(app))
        assertEquals("已启用广播模式，点击确定重启App后生效。", latestDialog().message())

        val enabled = open()
        assertTrue(enabled.checked(R.id.cb_scan_broadcast))
        assertEquals("barcode", enabled.text(R.id.tv_scan_data_key))
        // The modify dialog opens filled with the stored values. Cancelling leaves them unchanged.
        enabled.click(R.id.tv_modify_scan_config)
        val modify = ShadowDialog.getLatestDialog() as ScanConfigDialog
        assertEquals("scanner.ACTION", modify.findViewById<EditText>(R.id.et_scan_action)!!.text.toString())
        modify.press(DialogInterface.BUTTON_NEGATIVE)

        // Clicking while the mode is enabled disables it without a config dialog and resets both
        // values to empty strings.
        enabled.click(R.id.click_use_scan_broadcast)
        assertFalse(ScanBroadcastPlugin.isEnabled(app))
        assertEquals("" to "", ScanBroadcastPlugin.readConfig(app))
        assertFalse(enabled.checked(R.id.cb_scan_broadcast))
        assertEquals("已禁用广播模式，点击确定重启App。", latestDialog().message())
    }

    @Test
    fun beepButtonsReachThePdaManager() {
        val activity = open()
        // The cast fails if PDAPlugin returns another manager type. The beep buttons toggle
        // playBeep on this same instance.
        val manager = PDAPlugin.getPDAManager(app) as DefaultPdaManager
        activity.click(R.id.btn_close_beep)
        assertFalse(manager.playBeep)
        activity.click(R.id.btn_open_beep)
        assertTrue(manager.playBeep)
    }
}
