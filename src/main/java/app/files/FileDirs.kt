/*
 * Resolves app-specific cache and download directories, using external storage when its state is
 * MEDIA_MOUNTED and internal storage otherwise. It also builds FileProvider URIs, which needs
 * setAuthority to have set the lateinit authority first, or reading it throws
 * UninitializedPropertyAccessException.
 */
package app.files

import android.content.Context
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File

object FileDirs {
    // FileProvider 的 authority
    lateinit var AUTHORITIES: String

    fun getCacheDir(context: Context): File {
        // 优先返回外部缓存目录，如果不可用则返回内部缓存目录
        return if (isExternalStorageMounted()) {
            // externalCacheDir may still return null while storage is mounted, so the internal
            // cache is used in that case.
            context.externalCacheDir ?: getFallbackCacheDir(context)
        } else {
            getFallbackCacheDir(context)
        }
    }

    fun getDownloadDir(context: Context): File {
        // 优先返回外部下载目录，如果不可用则返回内部下载目录
        return if (isExternalStorageMounted()) {
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?:getFallbackDownloadDir(context)
        } else {
            getFallbackDownloadDir(context)
        }
    }

    fun getUriForFile(context: Context, file: File): Uri {
        return FileProvider.getUriForFile(
            context,AUTHORITIES,file
        )
    }

    /**
     * 获取回退的缓存目录（内部存储）
     */
    fun getFallbackCacheDir(context: Context): File {
        return context.cacheDir
    }

    /**
     * 获取回退的下载目录（内部存储）
     */
    private fun getFallbackDownloadDir(context: Context): File {
        // Only forms the path; nothing here creates the Download folder, so callers must create it
        // before writing.
        return File(context.filesDir, "Download")
    }

    /**
     * 设置 FileProvider 的 authority
     */
    fun setAuthority(applicationId: String, rootPath: String) {
        // For example, applicationId com.example.app gives the authority
        // com.example.app.FileProvider.
        AUTHORITIES = "$applicationId.FileProvider"
    }




    fun isExternalStorageMounted(): Boolean {
        return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    }
}
