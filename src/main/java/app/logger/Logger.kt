package app.logger

/**
 * Common logging contract; LogManager forwards every call to one installed implementation.
 */
interface Logger {
    fun flush()
    fun info(s:String)
    fun error(s:String)
    fun verbose(s:String)
    fun debug(s:String)
    fun errorWithThrowable(s:String,throwable: Throwable)
    fun warn(s:String)
    fun onDestroy()

    companion object
}
