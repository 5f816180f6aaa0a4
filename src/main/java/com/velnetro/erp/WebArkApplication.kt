/*
 * Sets up the app process in a fixed order: multidex in attachBaseContext, then in onCreate the
 * user agent and its filter, logging, preferences, the web engine, the HTTP client, network
 * monitoring and finally the file-provider authority. The user agent is stored in UserAgentHolder
 * before WebConfig.userAgentFilter is set, so UserAgentAppender reads the resource value. appTag
 * is read from resources before initLogger and FileDirs.setAuthority use it.
 */
package com.velnetro.erp

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import app.prefs.PreferenceStore
import app.result.ErrorMessages
import app.result.ResultInterceptors
import zalmerex.core.WebConfig
import app.init.UserAgentHolder
import app.fullscreen.PrivacyPolicyManager
import app.fullscreen.X5LogClient
import app.files.FileDirs
import app.net.HttpClient
import app.logger.LogManager
import app.network.db.NetworkLoggerInterceptor
import app.network.cookie.CookieStore
import app.network.cookie.PersistentCookieJar
import app.network.cookie.cache.CookieCacheImpl
import app.network.cookie.persist.SharedPrefsCookiePersistence
import app.network.db.MonitorInitializer
import app.x5web.X5EngineFactory
import com.velnetro.web.plugin.CoreAndroidPlugin
import com.velnetro.yiqibao.R
import com.tencent.smtt.sdk.QbSdk
import java.util.Locale

class WebArkApplication : Application() {
    private var appTag = "WebApp"

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Installed here, before onCreate, so classes in secondary dex files can be loaded by the
        // init steps that follow.
        MultiDex.install(this)
    }

    override fun onCreate() {
        super.onCreate()
        UserAgentHolder.setUserAgent(resources.getString(R.string.userAgent))
        WebConfig.userAgentFilter = UserAgentAppender
        // appTag stays "WebApp" only until this line; initLogger and the file authority below
        // both use the resource value.
        appTag = resources.getString(R.string.application_tag)
        initLogger()
        initPreferences()
        initWebView()
        initHttp()
        initCore()
        FileDirs.setAuthority("com.velnetro.yiqibao", appTag.lowercase(Locale.getDefault()))
    }

    private fun initCore() {
        MonitorInitializer.init(this)
    }

    private fun initPreferences() {
        PreferenceStore.setApplication(this)
    }

    private fun createCookieJar(ctx: Context): CookieStore {
        return PersistentCookieJar(CookieCacheImpl(), SharedPrefsCookiePersistence(ctx))
    }

    private fun initHttp() {
        // The lambda configures the underlying client builder with a logging interceptor (built
        // with false) and a cookie jar made of an in-memory CookieCacheImpl plus
        // SharedPrefsCookiePersistence on this context.
        val client = HttpClient.init(
            this, false, "https://erp-api.example", ApiClientConfigurer,
            {
                it.addInterceptor(NetworkLoggerInterceptor(false))
                it.cookieJar(createCookieJar(this))
            }
        )
        client.setResponseProcessor(ResultInterceptors.getInterceptor())
        client.setMessageProcessor(ErrorMessages.getFormatter())
        client.addFactory(NoOpCallback())
    }

    private fun initLogger() {
        LogManager.init(this, appTag, false)
    }

    private fun initWebView() {
        QbSdk.setTbsLogClient(X5LogClient(this))
        QbSdk.setDownloadWithoutWifi(true)
        // While a privacy policy URL is configured but not yet accepted, sensitive X5 APIs are
        // turned off before the engine is initialised.
        if (PrivacyPolicyManager.isUrlConfigured(this) && !PrivacyPolicyManager.isAccepted) {
            QbSdk.disableSensitiveApi()
        }
        // The web core chosen in the settings screen (system or X5) applies from the next start.
        if (!CoreAndroidPlugin.isX5Core(this, true)) {
            QbSdk.forceSysWebView()
        }
        // Runs after the QbSdk settings above, so they are already applied when the X5 engine
        // factory is handed over.
        WebConfig.init(
            this, false, X5EngineFactory()
        )
    }

}
