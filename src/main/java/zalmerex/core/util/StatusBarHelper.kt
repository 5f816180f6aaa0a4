package zalmerex.core.util

import android.content.Context

object StatusBarHelper {
    /** The system status bar height in pixels, 0 when the system has none. */
    fun getStatusBarHeight(context: Context): Int {
        val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
    }
}
