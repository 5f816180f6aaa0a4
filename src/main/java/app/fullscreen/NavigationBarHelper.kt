/*
 * Reads platform resources to decide whether a navigation bar is shown and how tall it is, with a
 * system property read through reflection able to override the resource value.
 */
package app.fullscreen

import android.content.Context
import app.logger.LogManager

internal object NavigationBarHelper {
    fun hasNavigationBar(context: Context): Boolean {
        val rs = context.resources

        // haveNav first holds the resource id; when the id is found it becomes 1 or 0 from the
        // boolean, and a missing id stays 0.
        var haveNav = rs.getIdentifier("config_showNavigationBar", "bool", "android")
        if (haveNav > 0) {
            haveNav =  if (rs.getBoolean(haveNav)) 1 else 0
        }

        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
            // A property value of 1 forces false and 0 forces true; any other value or a
            // reflection failure keeps the resource result.
            val navBarOverride = getMethod.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String?
            if ("1" == navBarOverride) {
                haveNav = 0
            } else if ("0" == navBarOverride) {
                haveNav = 1
            }
        } catch (e: Exception) {
        }

        return haveNav == 1
    }

    fun getNavigationBarHeight(context: Context): Int {
        val resources = context.resources
        var navBarHeight = 0
        // 系统是否配置显示导航栏
        val hasNav= resources.getIdentifier("config_showNavigationBar", "bool", "android")
        LogManager.debug("hasNavigationBar:"+(hasNav != 0 && resources.getBoolean(hasNav)))
        // Returns navigation_bar_height in pixels when the config resource id is found, else 0; a
        // missing dimen makes getDimensionPixelSize throw Resources.NotFoundException.
        if (hasNav!= 0) {
            val resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android")
            navBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return navBarHeight
    }


}
