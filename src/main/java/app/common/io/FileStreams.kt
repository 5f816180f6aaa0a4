package app.common.io

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

object FileStreams {
    /**
     * A buffered stream writing the file from its start; missing parent folders are made first.
     */
    @Throws(IOException::class)
    fun openOutput(file: File): OutputStream {
        file.parentFile?.mkdirs()
        return BufferedOutputStream(FileOutputStream(file))
    }
}
