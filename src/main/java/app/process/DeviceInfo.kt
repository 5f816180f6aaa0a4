/*
 * Reads the current process name from /proc and builds an agent tag separated by "||".
 * getProcessName reads the first line of /proc/<pid>/cmdline for this process and trims it. Any
 * error is printed and leads to null, and the reader is closed in finally on every path.
 */
package app.process

import android.os.Build
import android.text.TextUtils
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

object DeviceInfo {
    fun getProcessName(): String? {
        val pid = android.os.Process.myPid()
        var processName: String? = null
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(
                FileReader(
                    "/proc/$pid/" + "cmdline"
                )
            )
            var line = reader.readLine()
            if (!TextUtils.isEmpty(line)) {
                // cmdline ends its arguments with NUL characters. NUL is below ' ', so this
                // predicate trims the trailing NULs together with ordinary whitespace.
                line = line.trim { it <= ' ' }
            }
            processName = line
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            try {
                reader?.close()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
        return processName
    }

    fun buildAgentTag(appId: String, versionName: String): String{
        val androidOs = Build.VERSION.RELEASE
        // For example, appId "x", version "1.2" and Android "13" give " ||x||1.2||13||", with a
        // leading space.
        return " ||$appId||$versionName||$androidOs||"
    }
}
