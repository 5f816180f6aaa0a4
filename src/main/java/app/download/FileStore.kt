/*
 * Opens write sinks, resolves destination files by name, and derives file names from URLs.
 */
package app.download

import java.io.File
import java.io.IOException

interface FileStore {

    @Throws(IOException::class)
    fun openSink(name: String): FileSink
    fun getFile(name: String): File
    fun fileNameFromUrl(url: String): String

}
