/*
 * Sets the bar colours on the window, collects the system UI flags in one value and assigns them
 * to the decor view once at the end.
 */
package app.core.init.fullscreen

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/** Lays the activity out under the system bars, with the bars transparent or white as asked. */
fun setFullscreen(activity: Activity, fullScreen: Boolean, translucentStatus: Boolean, navigationBarWhite: Boolean) {
    val window = activity.window
    var flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    if (fullScreen) {
        flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
    // Without this flag on the window, the colours set below are not drawn.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    if (translucentStatus) {
        window.statusBarColor = Color.TRANSPARENT
    }
    if (navigationBarWhite) {
        window.navigationBarColor = Color.WHITE
        // This flag darkens the navigation buttons so they stay visible on the white bar.
        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    } else {
        window.navigationBarColor = Color.TRANSPARENT
    }
    // This is an assignment, so any flags the decor view had before are replaced.
    window.decorView.systemUiVisibility = flags
}
