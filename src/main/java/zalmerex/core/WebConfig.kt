/*
 * Process-wide settings for web engines: a debug flag, the factory that creates engines and an
 * optional user-agent filter. Until init runs, the factory builds SystemWebViewEngine instances
 * and debug stays off.
 */
package zalmerex.core

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.velnetro.web.WebViewBroadCast
import engine.webview.SystemWebViewEngine

object WebConfig {

    var debugEnabled: Boolean = false

    var factory: WebEngine.EngineFactory = DefaultEngineFactory()

    var userAgentFilter: ((String) -> String)? = null

    fun attachLifecycle(owner: FragmentActivity, onWebViewReady: () -> Unit) {
        // The observer is given the activity and onWebViewReady and follows the activity's
        // lifecycle.
        owner.lifecycle.addObserver(WebViewBroadCast(owner, onWebViewReady))
    }

    fun init(app: Application, debug: Boolean, factory: WebEngine.EngineFactory) {
        this.factory = factory
        // The factory is stored before initialize is called, so the new factory, not the default
        // one, is initialized with the Application.
        this.debugEnabled = debug
        this.factory.initialize(app)
    }

    fun registerUserAgentFilter(block: (String) -> String) {
        userAgentFilter = block
    }

    private class DefaultEngineFactory : WebEngine.EngineFactory {
        override fun create(context: Context): WebEngine {
            return SystemWebViewEngine(context)
        }

        /**
         * The default engine needs no app-level setup.
         */
        override fun initialize(app: Application) {}
    }
}
