/*
 * Starts installing an APK file through the system package installer. On Android 8.0 and above,
 * installApk first checks whether the app may request package installs. If it may not, it opens
 * the unknown-app-sources settings page for this package from the fragment with request code 100,
 * and that call does not start the install. Otherwise, and on all versions below 8.0, it calls
 * launchInstaller, which builds an ACTION_VIEW intent with the APK MIME type and hands the file to
 * the installer.
 */
package app.install

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import app.files.FileDirs
import java.io.File

object ApkInstaller {
    fun installApk(
        fragment: Fragment,
        file: File
    ) {
        // API 26 replaced the global unknown-sources setting with a per-app permission, so
        // canRequestPackageInstalls can only be called from this version on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 在Android 8.0（API 26）及以上版本
            if (fragment.requireContext().packageManager.canRequestPackageInstalls()) {
                // 已经有安装权限，直接进行apk安装
                launchInstaller(fragment.requireContext(), file)
            } else {
                // 没有安装权限，需要请求权限
                val packageUri =
                    Uri.parse("package:" + fragment.requireContext().packageName)
                val intent =
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri)
                // The result returns to the fragment under request code 100, and installApk does
                // not retry by itself.
                fragment.startActivityForResult(
                    intent,
                    100
                )
            }
        } else {
            // 在Android 8.0以下版本，直接进行apk安装
            launchInstaller(fragment.requireContext(), file)
        }
    }

    // 调用系统安装界面的方法
    fun launchInstaller(context: Context, binaryFile: File) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val intent =
                Intent()
            intent.setAction(Intent.ACTION_VIEW)
            val authority = context.packageName + ".fileProvider"
            val apkUri =
                FileDirs.getUriForFile(context, binaryFile)
            // Without this flag, the installer activity cannot open the content Uri it is given.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            )
            context.startActivity(intent)
        } else {
            val intent =
                Intent()
            intent.setAction(Intent.ACTION_VIEW)
            // Below API 24 a plain file Uri is still allowed, so no provider or grant flag is
            // needed.
            val apkUri = Uri.fromFile(binaryFile)
            intent.setDataAndType(
                apkUri,
                "application/vnd.android.package-archive"
            )
            context.startActivity(intent)
        }
    }
}
