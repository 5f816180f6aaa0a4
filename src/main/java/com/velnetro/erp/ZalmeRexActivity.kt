/*
 * Hosts the app's main hybrid web screen: it loads the url extra into the web core of
 * BaseWebCoreActivity, registers a fixed plugin list plus name/class pairs from resource arrays,
 * and styles the toolbar and status bar from integer resources and an optional "extra" Bundle. In
 * onCreate, applyExtraConfig runs after applyNavigationBarMode, so for the toolbar settings both
 * touch, the Bundle's values are applied last. Links arriving in the "app_link" extra, at creation
 * on the main page or later through onNewIntent, reach the page as an applink_from_browser handler
 * call with a JSON {url} string. Messages from the page open child windows, set the title unless
 * the extra config already set one, or open an environment switcher that keeps urls in
 * PreferenceStore.
 */
package com.velnetro.erp

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.velnetro.web.BaseWebCoreActivity
import com.velnetro.yiqibao.R
import app.intent.ActivityExtraProperty
import app.prefs.PreferenceStore
import app.toolbar.ActionBarController
import app.toolbar.ActionBarBuilder
import app.init.WebViewHelper
import app.init.bridge.ControllerBridge
import app.fullscreen.EnvSwitchDialog
import zalmerex.core.PluginEntry
import zalmerex.core.WebConfig
import lib.base.kmweb.util.BarHelper
import util.json.toJsonObject
import app.logger.LogManager
import org.json.JSONObject

open class ZalmeRexActivity : BaseWebCoreActivity() {

    //region properties
    private val urlProperty = ActivityExtraProperty(this, "url", "about:blank")
    private val showSplashProperty = ActivityExtraProperty(this, "show_splash", false)
    private val mainProperty = ActivityExtraProperty(this, "main", false)

    /**
     * Becomes true once applyExtraConfig applies a non-empty title; after that, onReceivedTitle
     * messages from the page no longer overwrite the toolbar title.
     */
    private var titleSet = false

    fun isMainPage(): Boolean {
        // The "main" extra is written as true only by start() below; SecondWebActivity.start and
        // BrowserOpenActivity never set it, and the property is built with false as its default.
        return mainProperty.value!!
    }

    fun getUrl(): String {
        // about:blank is the property default when no url extra is given; getExtraParams and the
        // environment dialog also use this launch url.
        return urlProperty.value!!
    }

    fun isShowSplash(): Boolean {
        return showSplashProperty.value!!
    }

    /**
     * Built on first use from the base class toolbar; the !! throws if getToolbar() returns null
     * at that moment.
     */
    val toolbarManager: ActionBarController by lazy {
        ActionBarBuilder.attach(getToolbar()!!, "")
    }


    /**
     * Reads navigation_bar_mode: 0 hides the toolbar, 1 shows it dark-styled and 2 light-styled,
     * both tinted with navigation_bar_color and with BarHelper given isLight false and true
     * respectively; any other value changes nothing.
     */
    fun applyNavigationBarMode() {
        val navigationBarMode = resources.getInteger(R.integer.navigation_bar_mode)
        when (navigationBarMode) {
            0 -> {
                toolbarManager.hide()
            }

            1 -> {
                //现实暗色toolbar
                val color = resources.getColor(R.color.navigation_bar_color)
                toolbarManager.show()
                toolbarManager.applyDarkStyle(color)
                BarHelper.applyBarColor(this, color, isLight = false)
            }

            2 -> {
                val color = resources.getColor(R.color.navigation_bar_color)
                toolbarManager.show()
                toolbarManager.applyLightStyle(color)
                BarHelper.applyBarColor(this, color, isLight = true)
            }
        }
    }

    fun applyImmersiveStatusBar()
    {
        // Maps immersive_status_bar to BarHelper: 0 gives black with isLight true, 1 transparent
        // with isLight false, 2 transparent with isLight true; other values leave the bar as it
        // is.
        val statusBarMode = resources.getInteger(R.integer.immersive_status_bar)
        if (statusBarMode == 0) {
            //状态栏黑色
            BarHelper.applyBarColor(this, Color.BLACK, isLight = true)
        } else if (statusBarMode == 1) {
            BarHelper.applyBarColor(
                this, resources.getColor(android.R.color.transparent), false
            )
        } else if (statusBarMode == 2) {
            BarHelper.applyBarColor(this, resources.getColor(android.R.color.transparent), true)
        }
    }
    /**
     * extra = {
     *     showToolbar = 1
     *     title = "",
     *     toolbarColor = "#FFFFFF"
     *     light = 1, //1:light , 0: dark
     *     showBack = 1, //1: show back
     * }
     */
    fun applyExtraConfig() {
        // Only windows launched with an "extra" Bundle are restyled here; without one, the
        // resource-driven setup from onCreate stays.
        val extra = intent.getBundleExtra("extra")
        if (extra == null) {
            return
        }
        val showToolbar = extra.getInt("showToolbar", 0)
        val title = extra.getString("title")
        val toolbarColorStr = extra.getString("toolbarColor")
        // -1 marks a missing or unparsable toolbarColor, which then becomes Color.WHITE.
        // Color.WHITE is itself -1, so "#FFFFFF" also takes that branch and ends as the same
        // white.
        var toolbarColor = -1
        if (toolbarColorStr != null) {
            try {
                toolbarColor = Color.parseColor(toolbarColorStr)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (toolbarColor == -1)
            toolbarColor = Color.WHITE
        val light = extra.getInt("light", 1)
        val showBack = extra.getInt("showBack", 1)
        val extraConfigInfo = "load extra config ，" +
                "showToolbar:$showToolbar,title :$title,toolbarColor :$toolbarColor" +
                " ,light :$light ,showBack :$showBack "
        // With showToolbar 1, light 1 selects setStyle(1) with isLight false and light 0 selects
        // setStyle(2) with isLight true; any other light value sets no style. A Bundle without
        // showToolbar takes the hide branch, since its default is 0.
        if (showToolbar == 1) {
            toolbarManager.show()
            val container = getContainer()
            // Pads the container clear of the system bars, so the content is not drawn beneath
            // them.
            container.fitsSystemWindows = true
            LogManager.debug("show toolbar ")
            if (light == 1) {
                toolbarManager.setStyle(1)
                BarHelper.applyBarColor(this, toolbarColor, isLight = false)
            } else if (light == 0) {
                toolbarManager.setStyle(2)
                BarHelper.applyBarColor(this, toolbarColor, isLight = true)
            }
        } else {
            //isLight 表示白色toolbar ,黑色状态栏
            //隐藏toolbar
            BarHelper.applyStatusTint(this, light == 0)
            val container = getContainer()
            container.fitsSystemWindows = true

            // With the toolbar hidden, only the status bar tint follows light: light 0 passes true
            // to applyStatusTint, any other value passes false.
            toolbarManager.hide()
            LogManager.debug("hide toolbar ")
        }
        // The background color is set in both branches; a failure here is printed and the rest of
        // the config still applies.
        try {
            toolbarManager.setBackgroundColor(toolbarColor)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Back goes through onBackPressed, unlike SimpleWebActivity, which calls finish();
        // showBack values other than 1 leave the back button as it was.
        if (showBack == 1) {
            toolbarManager.setBackVisible(true)
            toolbarManager.setBackClickListener(View.OnClickListener { onBackPressed() })
        }
        // A null or empty title leaves titleSet false, so page titles can still fill the toolbar
        // later.
        if (title != null && title.isNotEmpty()) {
            titleSet = true
            toolbarManager.setTitle(title)
        }
    }
    //endregion

    //region plugin entries
    override fun getPluginEntries(): MutableList<PluginEntry> {
        // The ten built-in entries come first, then one entry for each index of plugin_class_list
        // paired with the same index of plugin_name_list. For example, classes [A, B] with names
        // [a, b] add PluginEntry(a, A, true) and PluginEntry(b, B, true). The name array must be
        // at least as long as the class array, or nameList[index] throws.
        val plugins = mutableListOf(
            updateVersionPlugin,
            eventBridgePlugin,
            barScannerPlugin,
            bluetoothPlugin,
            windowsPlugin,
            storagePlugin,
            networkPlugin,
            mediaPlugin,
            locationPlugin,
            aliyunPlugin,
        )
        val classList = resources.getStringArray(R.array.plugin_class_list)
        val nameList = resources.getStringArray(R.array.plugin_name_list)
        for (index in classList.indices) {
            val name = nameList[index]
            val className = classList[index]
            val item = PluginEntry(name, className, true)
            plugins.add(item)
        }
        return plugins
    }
    //endregion

    //region web activity

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The web core gets every activity result before the base class handles it, including the
        // result from the splash started in onCreate.
        getWebCore().onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        LogManager.debug("ZalmeRexActivity onConfigurationChanged:${newConfig}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isShowSplash()) {
            // The splash is started on top of this activity with request code 502; its result
            // flows into onActivityResult like any other.
            startActivityForResult(Intent(this, SplashActivity::class.java), 502)
        }
        LogManager.debug("WebActivity onCreate , is main :${isMainPage()}")
        // The block is a callback handed to WebConfig.attachLifecycle and runs later, not during
        // this onCreate. Only the main page forwards the link, and a null or empty app_link sends
        // nothing; a link "abc" is sent as the string {"url":"abc"}.
        WebConfig.attachLifecycle(this) {
            LogManager.debug("on webview ready")
            if (isMainPage()) {
                val applink = intent.getStringExtra("app_link")
                if (applink != null && applink.isNotEmpty()) {
                    LogManager.debug("applink from browser:${applink}")
                    getWebCore().callHandler(
                        "applink_from_browser",
                        toJsonObject(
                            "url" to applink
                        ).toString()
                    )
                }
            }
        }
        toolbarManager.setBackgroundResource(R.color.global_background)
        // The toolbar controller goes to the base class, wrapped in ControllerBridge, before the
        // url is loaded.
        onNavigationBarReady(ControllerBridge(toolbarManager))
        loadUrl(getUrl())
        WebViewHelper.setupToolbar(this, toolbarManager)
        applyNavigationBarMode()

        val debugActionBar = intent?.getBooleanExtra("debug_actionbar", false) ?: false
        // This only forces the toolbar visible; applyExtraConfig below still hides it when an
        // extra Bundle without showToolbar 1 is present.
        if (debugActionBar) {
            toolbarManager.show()
            val debugInfo = "debugActionBar:${debugActionBar}"
        }
        applyExtraConfig()
        val decorView = window.decorView
        val decorViewInfo = "decorView:${decorView.javaClass}, is framelayout :${decorView is FrameLayout}"
        val root = findViewById<ViewGroup>(android.R.id.content)
        // The web view is set up in the android.R.id.content root after all toolbar and bar
        // styling.
        WebViewHelper.setupWebView(this, root, getWebCore())
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isMainPage()) {

        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        LogManager.debug("ZalmeRexActivity onNewIntent")
        // Sends a link to a running instance right away; unlike onCreate, this path neither checks
        // isMainPage nor skips empty strings, so an empty app_link is still sent, and any
        // exception is printed and swallowed.
        if (intent != null) {
            try {
                val url = intent.getStringExtra("app_link")
                LogManager.debug("app_link from browser $url")
                if (url != null) {
                    getWebCore().callHandler(
                        "applink_from_browser",
                        toJsonObject(
                            "url" to url
                        ).toString()
                    )
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun getExtraParams(): Map<String, Any> {
        // Passes two values to the base class: the string resource alimap_key under amap_key, and
        // the launch url under originalUrl.
        return mapOf(
            "amap_key" to resources.getString(R.string.alimap_key), "originalUrl" to getUrl()
        )
    }

    override fun onToolbarReady(rootView: View, toolbar: Toolbar) {
        val statusBarMode = resources.getInteger(R.integer.immersive_status_bar)
        val navigationBarMode = resources.getInteger(R.integer.navigation_bar_mode)
        // Either immersive_status_bar 0 or any navigation_bar_mode other than 0 makes rootView fit
        // system windows; status mode 1 with navigation mode 0 leaves it untouched. The status bar
        // color is applied in every case.
        if (statusBarMode == 0) {
            rootView.fitsSystemWindows = true
        }
        if (navigationBarMode != 0) {
            rootView.fitsSystemWindows = true
        }
        applyImmersiveStatusBar()
    }

    override fun onReceiveMessage(eventId: String, data: Any?): Any? {
        when (eventId) {
            "open_window" -> {
                // Only a JSONObject payload opens a window. Missing optional keys default to
                // toolbar shown, light 1 and back shown, and these values go into the "extra"
                // Bundle that the new activity reads in applyExtraConfig.
                if (data != null && data is JSONObject) {
                    val url = data.getString("url")
                    val showToolbar = data.optInt("showToolbar", 1)
                    val title = data.optString("title", null)
                    val toolbarColor = data.optString("toolbarColor", null)
                    val light = data.optInt("light", 1)
                    val showBack = data.optInt("showBack", 1)
                    SecondWebActivity.start(
                        this, url, bundleOf(
                            "showToolbar" to showToolbar,
                            "title" to title,
                            "toolbarColor" to toolbarColor,
                            "light" to light,
                            "showBack" to showBack,
                        )
                    )
                }
            }

            "onReceivedTitle" -> {
                // A page title is applied only while no title came from the extra config, and only
                // when the payload is a String.
                if (!titleSet && data != null && data is String) {
                    toolbarManager.setTitle(data)
                }
            }

            "event_app_debug" -> {
                // Lists the built-in release and test urls first, flagged true, followed by the
                // saved custom urls from the customenv string set, flagged false.
                val releaseUrl = getString(R.string.release_url)
                val testUrl = getString(R.string.test_url)
                val builtinUrls = arrayOf(releaseUrl, testUrl).asList()
                val builtinEntities = builtinUrls.map { EnvSwitchDialog.EnvEntity(it, true) }
                    .toMutableList()
                val customUrls = PreferenceStore.getStringSet("customenv").toList()
                val customEntities = customUrls.map { EnvSwitchDialog.EnvEntity(it, false) }
                builtinEntities.addAll(customEntities)
                EnvSwitchDialog(this, getUrl(), builtinEntities, object : EnvSwitchDialog.EnvSwitchCallback {
                    override fun onAdd(url: String) {
                        // The stored set is rebuilt with the new url added; a url already present
                        // is not duplicated, because Set plus a present element leaves it
                        // unchanged.
                        PreferenceStore.putStringSet("customenv", PreferenceStore.getStringSet("customenv") + url)
                    }


                    // Saves the chosen url as main_url, finishes this screen and starts
                    // StartUpActivity.
                    override fun onSelect(url: String) {
                        PreferenceStore.putString("main_url", url)
                        this@ZalmeRexActivity.finish()
                        startActivity(Intent(this@ZalmeRexActivity, StartUpActivity::class.java))
                    }

                    override fun onEnvAdded(urls: List<String>) {

                    }

                    override fun onClear() {
                        // Removes the whole customenv key, so the next dialog lists only the two
                        // built-in urls.
                        PreferenceStore.removeKey("customenv")
                    }

                }).show()
            }
        }
        // Every message, handled above or not, is also passed to the base class, and its return
        // value is returned.
        return super.onReceiveMessage(eventId, data)
    }
    //endregion

    companion object {

        //region plugin list

        val updateVersionPlugin = PluginEntry("update_version", "com.velnetro.base.plugins.UpdateVersionPlugin", true)
        val eventBridgePlugin = PluginEntry("event_bridge", "com.velnetro.base.plugins.EventBridgePlugin", true)
        val barScannerPlugin = PluginEntry("bar_scanner", "com.velnetro.scanner.ScanPlugin", true)
        val bluetoothPlugin = PluginEntry("bluetooth", "com.velnetro.ble.plugin.BLEBluetoothPlugin", true)
        val windowsPlugin = PluginEntry("windows_plugin", "com.velnetro.web.plugin.WindowsPlugin", true)
        val networkPlugin = PluginEntry("network_plugin", "com.velnetro.network.NetworkPlugin", true)
        val mediaPlugin = PluginEntry("media_plugin", "com.velnetro.media.AndroidMediaPlugin", true)
        val locationPlugin = PluginEntry("location_plugin", "com.velnetro.location.LocationPlugin", true)
        val aliyunPlugin = PluginEntry("aliyun_plugin", "com.velnetro.aliyun.AliyunPlugin", true)
        val storagePlugin = PluginEntry("sotrage_plugin", "com.velnetro.base.plugins.AppStoragePlugin", true)

        //endregion

        fun start(from: Activity, url: String, showSplash: Boolean, debugActionBar: Boolean, applink: String?) {
            // Marks the launch as the main page, the only case in which onCreate forwards
            // app_link; a null applink is stored as null and nothing is forwarded.
            val intent = Intent(from, ZalmeRexActivity::class.java).apply {
                putExtra("url", url)
                putExtra("show_splash", showSplash)
                putExtra("main", true)
                putExtra("debug_actionbar", debugActionBar)
                putExtra("app_link", applink)
            }
            from.startActivity(intent)
        }


    }

}
