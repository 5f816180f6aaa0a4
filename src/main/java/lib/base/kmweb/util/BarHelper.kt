package lib.base.kmweb.util

import android.app.Activity
import android.view.View

object BarHelper {
    /** Colours the status bar; isLight asks for dark status-bar icons on a light bar. */
    fun applyBarColor(activity: Activity, color: Int, isLight: Boolean) {
        activity.window.statusBarColor = color
        applyStatusTint(activity, isLight)
    }

    fun applyStatusTint(activity: Activity, isLight: Boolean) {
        val decorView = activity.window.decorView
        val flags = decorView.systemUiVisibility
        decorView.systemUiVisibility = if (isLight) {
            flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        }
    }
}
