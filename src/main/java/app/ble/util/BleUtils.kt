package app.ble.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/**
 * Remembers the last connected device (name and address) and opens the app's settings page.
 */
object BleUtils {

    private const val PREFERENCES_NAME = "bluetooth"
    private const val KEY_NAME = "connect_device_name"
    private const val KEY_ADDRESS = "connect_device_address"

    fun saveConnectDevice(context: Context, name: String, address: String) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_NAME, name)
            .putString(KEY_ADDRESS, address)
            .apply()
    }

    /**
     * Name and address of the saved device, or null when none was saved.
     */
    fun loadConnectDevice(context: Context): Array<String>? {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val name = preferences.getString(KEY_NAME, null) ?: return null
        val address = preferences.getString(KEY_ADDRESS, null) ?: return null
        return arrayOf(name, address)
    }

    fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
