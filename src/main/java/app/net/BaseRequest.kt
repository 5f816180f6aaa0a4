/*
 * Runs one network call as a coroutine and reports its outcome to optional lambdas and to named
 * RequestCallback entries. A subclass supplies the suspending work through createExecutor;
 * launchRequest starts it and then, on the calling thread, runs startAction and each onStart.
 * Success runs completeAction, each onSuccess, then each onFinish. Failure goes to
 * exceptionHandler, which runs the error callbacks, may report the message, then runs
 * completeAction and each onFinish.
 */
package app.net

import android.content.Context
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * @function
 * 基础网络请求抽象
 */
@Suppress("UNUSED")
abstract class BaseRequest<R> {
    var successCallback: ((IResponse<R>) -> Unit)? = null
    var errorCallback: ((Throwable) -> Unit)? = null
    var startAction: (() -> Unit)? = null
    var completeAction: (() -> Unit)? = null
    var cancelAction: (() -> Unit)? = null

    var job: Job? = null

    var tracker: RequestTracker? = null
    var scheduler: RequestScheduler? = null
    var interceptor: ((IResponse<*>) -> IResponse<*>)? = null
    var errorReporter: ((Context, Int, String) -> Unit)? = null

    var scope: CoroutineScope? = null  //保存当前携程作用域

    var scheduled: Boolean = false //是否已经调用完成回调

    /**
     * Adding under an existing key replaces that callback; mutableMapOf keeps insertion order, so
     * entries are notified in the order they were added.
     */
    val callbacks = mutableMapOf<String, RequestCallback<R>>() //每个接口可以有多个回调

    var showErrorToast = true

    /**
     * launchRequest invokes the result with the launched coroutine as receiver and successCallback
     * as onProgress; its returned IResponse is what each onSuccess receives.
     */
    protected abstract fun createExecutor(
            cached: Boolean
    ): suspend CoroutineScope.(onProgress: ((IResponse<R>) -> Unit)?) -> IResponse<R>

    private val exceptionHandler = CoroutineExceptionHandler { c, excp ->
        tracker?.let {
            checkNotNull(it.count)
        }
        excp?.printStackTrace()
        scheduler?.let {
            checkNotNull(it.request)
        }
        // Example: an HttpException with status 500 becomes ApiException(500, its message); an
        // ApiException passes through unchanged; anything else gets code -1.
        val finalError = when (excp) {
            is ApiException -> excp                                                  //如果捕获到的异常是ApiException
            is HttpException -> ApiException(excp.code(), excp.message(), excp)     //HttpException异常
            else -> ApiException(-1, "网络请求错误", excp)                             //未知异常，其他异常类型
        }
        errorCallback?.invoke(finalError)

        callbacks.forEach {
            it.value.onError(finalError)
        }

        finalError?.let {
            val message = HttpClient.instance.getMessageProcessor()(it.code, it.errorMessage) //错误信息经过统一处理
            if (shouldShowErrorToast() && message.isNotEmpty())
                // invoke returns Unit, which is never null, so the toast is used only when no
                // errorReporter is set.
                errorReporter?.invoke(HttpClient.instance.context, finalError.code, message)
                        ?: toast(message)
        }
        // On failure, completeAction and then each onFinish run after the error callbacks, as
        // they do after the success callbacks.
        completeAction?.invoke()
        callbacks.forEach {
            it.value.onFinish()
        }
    }

    fun <T> processResponse(response: IResponse<T>): IResponse<T> {
        // setResponseProcessor must have been called first, since the processor is lateinit; the
        // interceptor then receives the already processed result.
        var finalResult = HttpClient.instance.getResponseProcessor()(response) as IResponse<T>
        interceptor?.let { finalResult = it(finalResult) as IResponse<T> }  //再走到拦截器的拦截
        return finalResult
    }

    open fun schedule(scope: CoroutineScope = GlobalScope) {
        launchRequest(scope, false)
    }

    fun launchRequest(scope: CoroutineScope, cached: Boolean) {
        this.scope = scope
        // In a context sum the right side wins, so a dispatcher in scope's context replaces Main,
        // and a Job there becomes this job's parent.
        job = GlobalScope.launch(exceptionHandler + Dispatchers.Main + scope.coroutineContext) {
            val response = createExecutor(cached).invoke(this, successCallback)
            scheduler?.let { checkNotNull(it.request) }
            completeAction?.invoke()
            callbacks.forEach {
                it.value.onSuccess(response)
            }
            callbacks.forEach {
                it.value.onFinish()
            }
        }.also { launched ->
            launched.invokeOnCompletion { scheduled = true }
        }
        job?.run {
            children.forEach {
                "children $it"
            }
        }
        startAction?.invoke()
        callbacks.forEach {
            it.value.onStart(this)
        }
        scheduler?.let { checkNotNull(it.request) }
    }

    open fun cancel() {
        // Cancellation ends the job with a CancellationException, which a
        // CoroutineExceptionHandler does not receive, so no error or onFinish callbacks follow.
        job?.cancel()
        cancelAction?.invoke()
    }

    inner class RequestTracker {
        val count: Int
            get() {
                TODO()
            }

    }

    class RequestState

    inner class RequestScheduler {
        val request: RequestState
            get() {
                TODO()
            }
    }

    interface RequestCallback<R> {
        fun onSuccess(response: IResponse<R>)

        fun onError(e: Throwable?)

        fun onStart(request: BaseRequest<R>)

        fun onFinish()
    }

    /**
     * 取消自带的错误Toast
     */
    fun disableErrorToast(): BaseRequest<R> = this.also { showErrorToast = false }

    /**
     * 获取是否弹出错误toast的状态
     */
    fun shouldShowErrorToast(): Boolean {
        return showErrorToast
    }
}
