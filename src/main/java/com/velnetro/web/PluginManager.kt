/*
 * Registry that turns JavaScript calls into plugin or handler invocations and fans host events out
 * to the loaded plugins. Declared entries are kept by name, plugin instances are created from the
 * entry's class name, either eagerly or on first lookup, and are then cached. Handlers live in a
 * separate map that is filled only by registerHandler. Results go back to the page through
 * JsCallback or core.sendResult, and lifecycle events reach each loaded plugin through an observer
 * set up at construction.
 */
package com.velnetro.web

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import zalmerex.core.JsCallback
import zalmerex.core.JsResult
import zalmerex.core.Logger
import zalmerex.core.Plugin
import zalmerex.core.PluginBase
import zalmerex.core.PluginEntry
import zalmerex.core.PluginHost
import zalmerex.core.WebCore
import zalmerex.core.WebEngine
import org.json.JSONException
import org.json.JSONObject

class PluginManager(private val app: PluginHost, private val core: WebCore) {
    /**
     * Declared entries in registration order; an entry can exist without a loaded plugin.
     */
    private val pluginEntries: MutableMap<String, PluginEntry> = LinkedHashMap<String, PluginEntry>()
    /**
     * Loaded instances in load order, which is also the order used for every dispatch below. The
     * key type is nullable because getPlugin accepts a null name.
     */
    private val plugins: MutableMap<String?, Plugin> = mutableMapOf()
    private val handlers: MutableMap<String, PluginBase> = mutableMapOf()

    init {
        // The map is read at event time, so plugins loaded after construction still receive later
        // events.
        app.activity.lifecycle.addObserver(object : LifecycleEventObserver{
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                plugins.values.forEach{
                    when( event){
                        Lifecycle.Event.ON_START->{
                            it.onStart()
                        }
                        Lifecycle.Event.ON_RESUME-> {
                            it.onResume()
                        }
                        Lifecycle.Event.ON_PAUSE-> {
                            it.onPause()
                        }
                        Lifecycle.Event.ON_STOP-> {
                            it.onStop()
                        }
                        Lifecycle.Event.ON_DESTROY->{
                            it.onDestroy()
                        }
                        else -> {
                        }
                    }
                }
            }
        })
    }

    /**
     * Failures are reported through the callback with an error message, while an unknown handler
     * is answered directly with code -2.
     */
    fun callHandler( handler:String, callBackId:String, args:String?) {
        val callback = JsCallback(callBackId,core)
        try {
            // Null or empty args become an empty JSON object. Malformed JSON is reported through
            // callback.error. An unknown handler gets code -2 instead.
            val arg = if(args == null || args.length == 0) JSONObject() else JSONObject(args)
            val item = handlers[handler]
            if(item == null){
                Logger.debug("exec unkown handler,service : $handler")
                core.sendResult(JsResult(-2, "plugin not found"), callBackId)
            }else{
                val startTime = System.currentTimeMillis()
                // The return value is only logged; any answer to the page has to go through the
                // callback.
                val res = item.handleMessage(arg, callback)
                Logger.info( "callHandler $handler,result =$res  take ${System.currentTimeMillis() - startTime}ms")
            }

        } catch (e: JSONException) {
            e.printStackTrace()
            callback.error("参数错误")
        } catch (e: Exception) {
            e.printStackTrace()
            callback.error("未知错误")
        }
    }

    /**
     * Unlike callHandler, an exception thrown by execute is only printed and the callback is never
     * called.
     */
    fun execPlugin(service: String, action: String, callBackId: String, arg: String) {
        val plugin =  this.getPlugin(service)
        if(plugin == null){
            Logger.debug("exec unkown plugin,service : $service")
            core.sendResult(JsResult(-2, "plugin not found"), callBackId)
        }else{
            val callback = JsCallback(callBackId,core)
            try {
                val startTime = System.currentTimeMillis()
                plugin.execute(action, arg, callback)
                Logger.info( "plugin $service exec $action take ${System.currentTimeMillis() - startTime}ms")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return
    }

    fun getPlugin(name: String?): Plugin? {
        // The cached instance is used first; otherwise the plugin is loaded from its entry, which
        // returns null when no entry exists.
        return plugins[name] ?: loadPlugin(name)
    }

    fun loadPlugin(name: String?): Plugin? {
        val entry = pluginEntries[name] ?: return null
        val plugin: Plugin? = createPlugin(entry.pluginClazz)
        if (plugin == null) {
            return null
        }
        // The instance is cached before init runs, so it stays in the map even if init throws.
        plugins[name] = plugin
        plugin.init(entry.name, app, core)
        Logger.info("install plugin $name ,class ${entry.pluginClazz}")

        return plugin
    }

    fun createPlugin(className: String?): Plugin? {
        var plugin: Plugin? = null
        try {
            // A null or empty class name gives a null class, so no plugin is created.
            val pluginClass = if(className == null || className == "") null else Class.forName(className)

            // Classes that do not implement Plugin leave the result null.
            if (Plugin::class.java.isAssignableFrom(pluginClass))
                // newInstance requires a no-argument constructor; a failure here is caught below
                // and yields null.
                plugin =  pluginClass!!.newInstance() as Plugin
        } catch (e: Exception) {
            e.printStackTrace()
            val error = "Error adding plugin $className."
            System.out.println(error)
        }
        return plugin
    }


    /**
     * Clears only the declared entries; plugins already loaded stay cached and keep receiving
     * events.
     */
    fun setEntries(entries: List<PluginEntry>) {
        pluginEntries.clear()
        entries.forEach {entry->
            pluginEntries[entry.name] = entry
            // A disabled entry is not loaded here, but getPlugin will still load it on first use.
            if(entry.enabled){
                loadPlugin(entry.name)
            }
        }
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        plugins.values.forEach { plugin ->
            plugin.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * True as soon as one loaded plugin says it can handle back.
     */
    fun canAnyPluginHandleBack() = plugins.values.any { plugin ->
        plugin.canHandleBack()
    }

    fun dispatchNewIntent(intent: Intent?) {
        plugins.values.forEach {plugin->
            plugin.onNewIntent(intent)
        }
    }

    fun dispatchSaveInstanceState(outState: Bundle?) {
        plugins.values.forEach { plugin->
            plugin.onSaveState(outState)
        }
    }

    /**
     * The first plugin that returns a non-null value answers; the host is asked only when none
     * does.
     */
    fun dispatchMessage(message: String, data: Any?): Any? {
        plugins.values.forEach {
            val res = it.onMessage(message, data)
            if(res != null){
                return res
            }
        }
        return app.sendMessage(message, data)
    }

    fun registerHandler(name: String, handler: PluginBase) {
        handlers[name] = handler
    }

    /**
     * Replaces any entry with the same name and loads a new instance, which replaces a previously
     * cached one.
     */
    fun registerPlugin(name: String, clazzName: String,enabled:Boolean = true) {
        val entry = PluginEntry(name, clazzName, enabled)
        pluginEntries[name] = entry
        loadPlugin(name)
    }

    fun interceptRequest(url: String): WebEngine.WebResponse? {
        var res:WebEngine.WebResponse? = null
        // The first non-null plugin answer wins; later plugins are not asked.
        plugins.values.forEach {
            res = res ?: it.interceptRequest(url)
        }

        return res
    }

    /**
     * Returns true at the first plugin that overrides the URL; the remaining plugins are not
     * asked.
     */
    fun shouldOverrideUrl(url: String): Boolean {
        plugins.values.forEach {plugin->
            val res = plugin.shouldOverrideUrl(url)
            if(res){
                return res
            }
        }
        return false
    }

}
