/*
 * Thin wrapper over LogManager: info goes out at debug level, debug goes out at warn level, and
 * console adds a "[CONSOLE] : " prefix.
 */
package zalmerex.core

import app.logger.LogManager

// 公共日志
object Logger {
    fun console(message: String) {
        LogManager.debug("[CONSOLE] : $message")
    }

    fun info(message: String) {
        LogManager.debug(message)
    }

    fun error(msg: String, throwable: Throwable) {
        LogManager.errorWithThrowable(msg, throwable)
    }

    fun debug(message: String) {
        LogManager.warn(message)
    }
}
