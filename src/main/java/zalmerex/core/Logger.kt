package zalmerex.core

import app.logger.LogManager

// 公共日志
object Logger {
    fun console(message: String) {
        LogManager.instance.debug("[CONSOLE] : $message")
    }

    fun info(message: String) {
        LogManager.instance.debug(message)
    }

    fun error(msg: String, throwable: Throwable) {
        LogManager.instance.errorWithThrowable(msg, throwable)
    }

    /**
     * debug writes at warn level, while info writes at debug level.
     */
    fun debug(message: String) {
        LogManager.instance.warn(message)
    }
}
