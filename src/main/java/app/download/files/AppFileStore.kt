/*
 * Android FileStore backed by the app's cache and download directories. openSink writes into a
 * file in the cache directory, and getFile returns a path in the download directory.
 * FileSinkImpl.moveTo can then rename the cache file to that path. Both openSink and getFile
 * delete any existing file with the same name first.
 */
package app.download.files

import android.content.Context
import app.common.io.FileStreams
import app.download.FileSink
import app.download.FileStore
import app.files.FileDirs
import app.util.Urls
import java.io.File
import java.io.IOException
import java.io.OutputStream

class AppFileStore(val context: Context) : FileStore {

    @Throws(IOException::class)
    override fun openSink(name: String): FileSink {
        val dir = FileDirs.getCacheDir(context)
        val file = File(dir, name)
        if (file.exists())
            // Removes any earlier file with this name before the output stream is opened on it.
            file.delete()
        val sink = FileStreams.openOutput(file)
        return FileSinkImpl(file, sink)
    }

    override fun getFile(name: String): File {
        val dir = FileDirs.getDownloadDir(context)
        // Creates the download directory when it is missing, so the returned path can be written
        // to or renamed into.
        dir.mkdirs()
        val file = File(dir, name)
        if (file.exists())
            file.delete()
        return file
    }

    override fun fileNameFromUrl(url: String): String {
        // Falls back to the raw url when normalization returns null.
        val newUrl = Urls.normalize(url)?: url
        if (newUrl.contains("/")) {
            // Example: "a/b/c.bin" has its last slash at 3, so start is 4 and the result is
            // "c.bin"; with "a/b/" start equals the length 4, so the whole string is returned
            // instead of an empty name.
            val start = newUrl.lastIndexOf("/") + 1
            if (start >= newUrl.length)
                return newUrl
            return newUrl.substring(start, newUrl.length)
        }
        return newUrl
    }


    class FileSinkImpl(
        private val file: File,
        private val sink : OutputStream
    ) : FileSink {

        @Throws(IOException::class)
        override fun close() {
            sink.close()
        }

        /**
         * Returns the result of renameTo, so false means the data is still in the original cache
         * file.
         */
        override fun moveTo(file: File): Boolean {
            return this.file.renameTo(file)
        }

        @Throws(IOException::class)
        override fun flush() {
            sink.flush()
        }

        @Throws(IOException::class)
        override fun write(b: ByteArray, off: Int, len: Int) {
            sink.write(b, off, len)
        }


    }


}
