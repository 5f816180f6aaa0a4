/*
 * Implements PluginHost on a FragmentActivity. Permission requests and their results go to a
 * PermissionRequester, messages go to the messageHandler lambda, and the plugin that last started
 * an activity is kept in pendingPlugin.
 */
package zalmerex.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.fragment.app.FragmentActivity

class PluginHostImpl(override val activity: FragmentActivity, private val messageHandler: (String, Any?) -> Unit) : PluginHost {
    override val context: Context
        get() = activity.applicationContext

    private val permissionHelper = PermissionRequester(activity)

    private var pendingPlugin: Plugin? = null

    override fun requestPermission(plugin: Plugin, requestCode: Int, permission: String) {
        permissionHelper.requestPermission(plugin, requestCode, permission)
    }

    override fun hasPermission(permission: String): Boolean {
        // Below Android 6.0 (API 23) permissions are granted at install, so every permission
        // counts as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun startPluginActivity(plugin: Plugin, requestCode: Int, intent: Intent?) {
        //通知上一个等待结果的插件
        pendingPlugin?.onActivityResult(0,Activity.RESULT_CANCELED,intent)
        // Only one plugin waits for a result; the replaced one was sent request code 0 and RESULT_CANCELED.
        this.pendingPlugin = plugin
        activity.startActivityForResult(intent, requestCode)
    }

    override fun sendMessage(type: String, params: Any?): Any? {
        // messageHandler returns Unit, so callers always get Unit back.
        return messageHandler(type, params)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Passed to the PermissionRequester, the same object that made the requests, so it can
        // match results to them.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
