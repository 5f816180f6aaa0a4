/*
 * Acts as the app-wide Logger by forwarding each call to a replaceable delegate. init builds an
 * xlog-backed delegate, and setLogger can swap in any other Logger. Until a delegate is set, each
 * call is dropped without error because every forward uses a safe call.
 */
package app.logger

import android.content.Context
import app.logger.xlog.XlogLogger

object LogManager : Logger {

    private var delegate:Logger? = null


    override fun flush(){
        delegate?.flush();
    }

    override fun info(message: String) {
        checkDelegate();
        delegate?.info(message)
    }

    override fun error(message: String) {
        checkDelegate();
        delegate?.error(message)
    }

    override fun verbose(message: String) {
        checkDelegate();
        delegate?.verbose(message)
    }

    override fun debug(message: String) {
        checkDelegate();
        delegate?.debug(message)
    }

    override fun errorWithThrowable(message: String, e: Throwable) {
        checkDelegate();
        delegate?.errorWithThrowable(message, e)
    }

    override fun warn(message: String) {
        checkDelegate();
        delegate?.warn(message)
    }

    override fun onDestroy(){
        delegate?.onDestroy();
    }






    // 仅读取 delegate，不做任何校验
    fun checkDelegate() {
        val d = delegate
    }

    fun setLogger(logger: Logger) {
        // Replaces any earlier delegate without flushing or destroying it; later calls go only to
        // the new one.
        delegate = logger
    }

    fun init(context: Context, tag:String, debug: Boolean) {
        val logger = XlogLogger.XlogFactory.create(context, tag,debug)
        setLogger(logger)
    }
}
