/*
 * Base class for plugins. performInit receives the service name, app and bridge core, then calls
 * the onPluginReady hook. By default no child plugins are declared.
 */
package com.velnetro.web

import framework.hybrid.plugin.BridgeCore
import framework.hybrid.plugin.HybridApp
import framework.hybrid.plugin.Plugin
import framework.hybrid.plugin.PluginLogger
import framework.hybrid.plugin.PluginSpec

open class ApplicationPlugin : Plugin() {

    override fun onInit() {
        super.onInit()
    }

    fun performInit(servicename: String, app: HybridApp, core: BridgeCore) {
        PluginLogger.log("plugin $servicename performOnInit")
        setServiceName(servicename)
        setApp(app)
        setCore(core)
        // Runs after the three setters, so overrides can already use the app and core.
        onPluginReady()
    }

    /**
     * 插件完成初始化后调用
     */
    open fun onPluginReady() {
    }

    open fun getPlugins(): List<PluginSpec> {
        return emptyList()
    }

}
