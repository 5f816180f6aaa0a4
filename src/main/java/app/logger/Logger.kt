/*
 * Defines the level-based logging contract that XlogLogger and LogManager implement; the empty
 * companion lets extensions be declared on Logger itself.
 */
package app.logger

interface Logger {
    fun flush()
    fun info(message:String)
    fun error(message:String)
    fun verbose(message:String)
    fun debug(message:String)
    fun errorWithThrowable(message:String,throwable: Throwable)
    fun warn(message:String)
    fun onDestroy()

    companion object
}
