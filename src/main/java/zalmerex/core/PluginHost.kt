/*
 * Services the activity side gives plugins: generic messages, permission checks and requests, and
 * activity starts tied to the calling plugin.
 */
package zalmerex.core

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity

interface PluginHost {

    fun sendMessage(type: String, params: Any?): Any?

    fun requestPermission(plugin: Plugin, requestCode: Int, permission: String)

    fun hasPermission(permission: String): Boolean

    fun startPluginActivity(plugin: Plugin, requestCode: Int, intent: Intent?)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)

    val activity: FragmentActivity
    /**
     * Kept apart from activity; PluginHostImpl returns the application context here.
     */
    val context: Context
}
