/*
 * Checks whether a file decodes as an image by reading only its bounds, then passes the result and
 * path to the callback.
 */
package app.common.files

import android.graphics.BitmapFactory

object MediaScanner {

    /**
     * 检查文件是否为可解码的图片，结果与路径交给 callback
     */
    fun scanMedia(path: String, callback: (Boolean, String) -> Unit) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Nothing is decoded because of inJustDecodeBounds, and a missing or unreadable file
        // leaves both sizes non-positive, so the result is false.
        BitmapFactory.decodeFile(path, options)
        callback(options.outWidth > 0 && options.outHeight > 0, path)
    }
}
