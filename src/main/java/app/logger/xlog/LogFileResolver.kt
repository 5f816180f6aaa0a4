/*
 * Builds the path of today's xlog file under the shared log directory, named with the tag last
 * stored by XlogLogger's factory.
 */
package app.logger.xlog

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object LogFileResolver {
    fun resolveLogFile(context: Context): String? {
        val baseDir = XlogLogger.XlogFactory.getLogDir(context)
        val xlogDir = File(baseDir, "xlog")

        // Null is returned only when the xlog folder is absent.
        if (!xlogDir.exists() || !xlogDir.isDirectory) {
            return null
        }

        // 文件名格式：<tag>_yyyyMMdd.xlog
        val TAG = XlogLogger.XlogFactory.getTag();
        // With the default tag this gives AppLog_<yyyyMMdd>.xlog, dated in the device's default
        // time zone.
        val fileName =TAG+
                "_" +
                SimpleDateFormat("yyyyMMdd").format(Date(System.currentTimeMillis())) +
                ".xlog"
        var file = File(xlogDir, fileName)
        // The path is returned whether or not the file exists, so callers must check it
        // themselves.
        if (file.exists() && !file.isDirectory) {
            return file.absolutePath
        }
        return file.absolutePath
    }
}
