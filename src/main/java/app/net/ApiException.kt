/*
 * Exception with a numeric code; errorMessage gives message, or when that is null or empty, a
 * fixed prefix, a space and the code.
 */
package app.net

/**
 * @class
 * 接口异常
 */
class ApiException(val code: Int, override val message: String?, cause: Throwable? = null, detail: String? = null) :
        RuntimeException(message, cause) {
    val errorMessage: String
        get() {
            return if (null != message && message.isNotEmpty()) {
                message!!
            } else {
                "错误码" + " " + code
            }
        }
}
