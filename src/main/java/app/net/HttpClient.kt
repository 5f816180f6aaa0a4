/*
 * Holds one shared OkHttp and Retrofit setup plus the global response and message processors, all
 * stored in the companion, so every HttpClient reads the same state. init must run first: it
 * records the context and Retrofit configuration and builds both clients. getService keeps one
 * proxy per interface until resetBaseUrl rebuilds Retrofit with the saved configuration and
 * empties the cache.
 */
package app.net

import android.annotation.SuppressLint
import android.content.Context
import app.download.DownloadApi
import app.json.ConverterFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * @function
 * 网络库管理
 */

@SuppressLint("StaticFieldLeak")
class HttpClient {
    companion object {
        fun init(context: Context, debug: Boolean, baseUrl: String = "http://api.example/api/",
                 buildRetrofitFunc: ((Retrofit.Builder) -> Unit)? = null,
                 okhttpBuilder: (buildOkHttp: OkHttpClient.Builder) -> Unit = {}): HttpClient {
            mContext = context
            retrofitConfig = buildRetrofitFunc
            okHttpClient = instance.buildOkHttpClient(okhttpBuilder)
            retrofit = instance.buildRetrofit(okHttpClient, baseUrl, buildRetrofitFunc)
            return instance
        }
        
        /**
         * The default returns the message unchanged, so BaseRequest shows the error text as it is
         * until setMessageProcessor replaces it.
         */
        private var messageProcessor: (Int, String) -> String = createDefaultProcessor()

        val instance = HttpClient()

        private lateinit var mContext: Context

        private var retrofitConfig: ((Retrofit.Builder) -> Unit)? = null

        private lateinit var responseProcessor: (IResponse<*>) -> IResponse<*>

        private lateinit var retrofit: Retrofit

        private fun createDefaultProcessor(): (Int, String) -> String {
            return { code, message ->
                message
            }
        }

        private lateinit var okHttpClient: OkHttpClient
        //缓存请求的接口
        private val serviceCache = ConcurrentHashMap<String, Any>()
    }

    /**
     * Reading this before init throws, because mContext is lateinit.
     */
    val context: Context
        get() = mContext

    /**
     * Builds a new proxy on every call, without the cache.
     */
    fun <S : Any> createService(service: Class<S>): S {
        return retrofit.create(service)
    }

    fun getApiService(): DownloadApi {
        return getService(DownloadApi::class.java)
    }

    /**
     * Synchronized so two threads cannot both miss the cache and create separate proxies for one
     * interface; entries are keyed by canonical class name.
     */
    @Synchronized
    fun <S : Any> getService(service: Class<S>): S {
        var ser = serviceCache[service.canonicalName]
        return if (null == ser) {
            ser = createService(service)
            serviceCache[service.canonicalName] = ser
            ser
        } else {
            ser
        } as S
    }

    //传递进okhttp配置回调，并实例化一个okhttp成员变量
    private fun buildOkHttpClient(buildOkHttpFunc: ((OkHttpClient.Builder) -> Unit)?): OkHttpClient {
        val okHttpBuilder = OkHttpClient.Builder()
        // Both timeouts default to 10 seconds; the caller's lambda runs afterwards and can change
        // them.
        okHttpBuilder.connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
        buildOkHttpFunc?.invoke(okHttpBuilder)
        return okHttpBuilder.build()
    }

    private fun buildRetrofit(
            okHttpClient: OkHttpClient,
            baseUrl: String,
            buildRetrofitFunc: ((Retrofit.Builder) -> Unit)?
    ): Retrofit {
        return Retrofit.Builder().run {
            baseUrl(baseUrl)
            client(okHttpClient)
            // Runs after baseUrl and client are set, so the caller's configuration can override
            // either.
            buildRetrofitFunc?.invoke(this)
            build()
        }.also {
            "it.converterFactories().size ${it.converterFactories().size}"
        }
    }

    @Synchronized
    fun resetBaseUrl(baseUrl: String) {
        "reRedirect :$baseUrl"
        // Cached proxies were created by the old Retrofit, so they are dropped and getService
        // recreates them on demand.
        serviceCache.clear()
        retrofit = buildRetrofit(okHttpClient, baseUrl, retrofitConfig)
    }

    fun setResponseProcessor(responseProcessor: (IResponse<*>) -> IResponse<*>) = this.apply {
        HttpClient.responseProcessor = responseProcessor
    }

    fun getResponseProcessor() = responseProcessor

    fun setMessageProcessor(process: (Int, String) -> String) = this.apply {
        messageProcessor = process
    }

    fun getMessageProcessor() = messageProcessor

    fun addFactory(factory: ConverterFactory) {
    }
}
