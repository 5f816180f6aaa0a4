/*
 * Helpers for the public Pictures folder, for turning file and content URIs into file paths, for
 * copying files and for asking the media scanner to index a file. An image saver can copy into
 * getPicturesDirectory and then call scanFile so the copy shows up in the gallery.
 */
package app.files

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

object FileUtils {

    /**
     * 公共图片目录（外部存储 Pictures）
     */
    fun getPicturesDirectory(): File {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
    }

    /**
     * file:// 取其路径，content:// 取媒体库记录的 _data 路径；取不到时返回 null
     */
    fun getRealPath(context: Context, uri: Uri): String? {
        if (ContentResolver.SCHEME_FILE == uri.scheme) {
            return uri.path
        }
        if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
            try {
                // Only the DATA column is requested. A null cursor, or any exception from the
                // query, falls through to the final null.
                context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
                    val index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
                    // Only the first row is read. A missing column (index -1) or an empty cursor
                    // gives null.
                    if (index >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(index)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    fun getPath(context: Context, uri: Uri): String {
        // Returns an empty string instead of null when no path can be found.
        return getRealPath(context, uri) ?: ""
    }

    /**
     * 复制文件，目标目录不存在时先创建
     */
    fun copyFile(src: File, dest: File): Boolean {
        return try {
            dest.parentFile?.mkdirs()
            // With overwrite set, an existing dest is replaced. A missing src throws an
            // IOException subtype, which is caught below and gives false.
            src.copyTo(dest, true)
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 通知媒体库扫描文件，使其出现在相册中
     */
    fun scanFile(context: Context, file: File) {
        // Mime types and callback are null, so the scan runs in the background and its outcome is
        // not reported.
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
