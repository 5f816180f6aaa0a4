/*
 * Closeable byte destination that can be written, flushed and then moved to another file,
 * reporting whether the move succeeded.
 */
package app.download

import java.io.Closeable
import java.io.File
import java.io.IOException

interface FileSink : Closeable {

    fun moveTo(file: File): Boolean

    @Throws(IOException::class)
    fun flush()
    @Throws(IOException::class)
    fun write(b: ByteArray, off: Int, len: Int)

}
