package app.net

/**
 * The outcome of one request: [app.result.ApiResult] for API calls, [app.download.FetchResult] for
 * downloads. BaseRequest and HttpClient name it IResponse.
 */
interface Result<T> {
    val code: Int
    val message: String?
    val detail: String? get() = null
    val isSuccess: Boolean
    fun value(): T?
}

typealias IResponse<T> = Result<T>
