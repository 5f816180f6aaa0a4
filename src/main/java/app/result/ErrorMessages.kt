/*
 * Turns an error code and server message into display text, giving codes 901, 904 and 905 fixed
 * messages, while other codes show the server message, or the code itself when that message is
 * null or blank.
 */
package app.result

object ErrorMessages {
    private val formatter: ((Int, String?) -> String) = createFormatter()

    private fun createFormatter(): ((Int, String?) -> String) {
        return ErrorMessageFormat
    }

    fun getFormatter(): (Int, String?) -> String {
        return formatter
    }

    private object ErrorMessageFormat : (Int, String?) -> String {
        override fun invoke(code: Int, msg: String?): String {
            return when (code) {
                901 -> "会话异常，请重新登录"
                904 -> "请用其他环境登录"
                905 -> "异地登录"
                else -> {
                    if (msg.isNullOrBlank()) {
                        "错误码$code"
                    } else {
                        msg
                    }
                }
            }
        }
    }
}
