/*
 * Activity that hosts a web engine's view and keeps the web core in step with the activity.
 * onCreate inflates the layout, places the engine view in the container, and then initialises the
 * core with the plugin bridge and the plugin entries. Lifecycle, back, intent, permission and
 * saved-state events are passed on to the core. Subclasses provide plugins through
 * getPluginEntries and getExtraParams, and react to bridge messages by overriding
 * onReceiveMessage.
 */
package com.velnetro.web

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import app.logger.LogManager
import com.velnetro.yiqibao.R
import zalmerex.core.BridgeTag
import zalmerex.core.Logger
import zalmerex.core.PluginEntry
import zalmerex.core.PluginHostImpl
import zalmerex.core.WebConfig
import zalmerex.core.WebCoreImpl

open class BaseWebCoreActivity : AppCompatActivity() {
    /**
     * The core and its engine are created on first access, which normally happens in setupWebView,
     * after the layout is set.
     */
    private val webCoreLazy: Lazy<WebCoreImpl> = lazy { WebCoreImpl(WebConfig.factory.create(this)) }
    /**
     * Every message the bridge receives is routed to onReceiveMessage on this activity.
     */
    private val bridgeLazy: Lazy<PluginHostImpl> = lazy { PluginHostImpl(this, { message, data -> onReceiveMessage(message, data) }) }
    private val toolbarLazy: Lazy<Toolbar?> = lazy { findViewById(R.id.toolbar) }
    /**
     * A lazy value keeps its first result, so reading it before setContentView would cache null.
     */
    private val containerLazy = lazy { findViewById<ViewGroup>(R.id.container_web_core) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must come before setupWebView, because the toolbar and the container are found in
        // this layout.
        setContentView(R.layout.activity_web_core)
        setupWebView()
        initWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogManager.onDestroy()
    }
    /**
     * Installs the toolbar and adds the web engine's view to the container.
     */
    fun setupWebView() {
        val toolBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolBar)

        val view = getWebCore().engine.view

        val rootView = getContainer()
        onToolbarReady(rootView, toolBar)

        // A generated id gives the engine view a unique id within the hierarchy.
        view.id = ViewCompat.generateViewId()
        view.overScrollMode = View.OVER_SCROLL_NEVER

        view.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        getContainer().addView(view)

        // The toolbar is installed as the action bar and then hidden straight away.
        supportActionBar?.hide()
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun initWebView() {
        Logger.info("initWebView")
        // The list is built fresh on every call, so a subclass returning an immutable or shared
        // list is never modified.
        val pList = mutableListOf<PluginEntry>()
        pList.addAll(getPluginEntries())
        // The bridge is created here on first use, if nothing has accessed it before.
        getWebCore().init(bridgeLazy.value, pList, getExtraParams())
    }

    open fun getPluginEntries() : List<PluginEntry> = arrayListOf()

    open fun getExtraParams():Map<String,Any> = mapOf()


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        getWebCore().onNewIntent(intent)
    }

    override fun onBackPressed() {
        // The core gets the first chance to consume back; the default back handling runs only when
        // the core returns false.
        if(getWebCore().handleBackPressed()){
            return
        }
        super.onBackPressed()
    }

    /**
     * Returns true only for "onPageStarted" when the data is a Bundle whose "url" string is not
     * null. In every other case it returns null.
     */
    open fun onReceiveMessage(message: String, data: Any?): Any? {
        Logger.info("onReceiveMessage : $message")
        when (message) {
            "onPageStarted" -> {
                if (data != null) {
                    val bundle = data as? Bundle
                    if (bundle != null && bundle.getString("url") != null) {
                        return true
                    }
                }
            }
        }
        return null
    }

    fun onNavigationBarReady(navigationBar: BridgeTag) {

    }

    open fun onToolbarReady(rootView : View,toolbar: Toolbar){

    }

    fun getBridge(): PluginHostImpl {
        return bridgeLazy.value
    }

    fun getWebCore(): WebCoreImpl {
        return webCoreLazy.value
    }

    fun getContainer() = containerLazy.value

    fun findToolbar() = toolbarLazy.value

    fun loadUrl(url: String) {
        Logger.info("load url $url")
        getWebCore().loadUrl(url)
    }

    override fun superDispatchKeyEvent(event: KeyEvent?): Boolean {
        return super.superDispatchKeyEvent(event)
    }

    fun getToolbar(): Toolbar? {
        return findToolbar()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return super.dispatchTouchEvent(ev)
    }


    override fun onResume() {
        super.onResume()
        getWebCore().onResume(true)
    }

    override fun onPause() {
        super.onPause()
        getWebCore().onPause(true)
    }

    override fun onStop() {
        super.onStop()
        // Logs are flushed on every stop, and LogManager is shut down only in onDestroy.
        LogManager.flush()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The plugins write into outState before super saves it.
        getWebCore().onSaveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        getWebCore().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
