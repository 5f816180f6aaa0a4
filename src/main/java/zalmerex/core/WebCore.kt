/*
 * Core services the web container offers plugins: plugin registration, sending results and handler
 * calls into the page, back navigation, and access to the engine and PluginManager.
 */
package zalmerex.core

import com.velnetro.web.PluginManager

//暴露给Plugin的核心能力
interface WebCore {

    fun query(name: String): Any?

    fun sendResult(result: JsResult, callbackId: String)

    fun registerPlugin(name: String, plugin: PluginBase)

    fun goBack()

    fun canGoBack():Boolean

    fun callHandler(handler: String, data: String?)

    val engine: WebEngine

    val pluginManager: PluginManager

    /**
     * The companion is named FirstFinishEvent, but its member is still reached as
     * WebCore.getEventName().
     */
    companion object FirstFinishEvent {

        private const val EVENT_NAME = "IKMWebView.first_finish"
        fun getEventName(): String {
            return EVENT_NAME
        }
    }
}
