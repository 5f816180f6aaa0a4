/*
 * Sends Android runtime-permission requests for plugins through the activity, giving each request
 * a fresh code from this requester's counter so that plugins reusing the same code don't collide.
 * requestPermissions records the plugin and its own code before calling ActivityCompat. The
 * activity must forward its onRequestPermissionsResult here, which looks up that record and
 * returns the plugin's original code to it.
 */
package zalmerex.core

import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger

class PermissionRequester(private val activity: FragmentActivity) {
    /** 暂存 API requestPermissions 传递的参数 */
    private val pendingRequests = SparseArray<PendingRequest>()

    /** 分配各次请求的 RequestCode */
    private val requestCodes = AtomicInteger()

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A code this requester never issued finds no entry, and the result is ignored.
        pendingRequests[requestCode]?.also {
            it.plugin.onPermissionResult(it.requestCode, permissions, grantResults)
        }
    }

    fun requestPermission(plugin: Plugin, requestCode: Int, permission: String) {
        requestPermissions(plugin, requestCode, arrayOf(permission))
    }

    fun requestPermissions(plugin: Plugin, requestCode: Int, permissions: Array<String>) {
        // The counter starts at 1, so two plugins that both pass code 0 are sent to the system as
        // 1 and 2.
        val newRequestCode = requestCodes.incrementAndGet()
        pendingRequests.put(newRequestCode, PendingRequest(requestCode, plugin))
        ActivityCompat.requestPermissions(activity, permissions, newRequestCode)
    }

    /** 缓存 API requestPermissions 传递的参数，用于插件回调。 */
    private class PendingRequest(val requestCode: Int, val plugin: Plugin)

}
