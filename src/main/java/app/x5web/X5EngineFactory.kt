/*
 * initialize passes two loader flags to QbSdk.initTbsSettings, and create builds a new
 * X5WebViewEngine on each call.
 */
package app.x5web

import android.app.Application
import android.content.Context
import zalmerex.core.WebEngine
import com.tencent.smtt.sdk.QbSdk

class X5EngineFactory : WebEngine.EngineFactory {
    override fun initialize(app: Application) {
        val map = HashMap<String, Any?>()
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        QbSdk.initTbsSettings(map)
    }

    override fun create(context: Context): WebEngine {
        return X5WebViewEngine(context)
    }
}
