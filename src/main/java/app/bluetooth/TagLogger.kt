/*
 * Logs errors to Android's log under a fixed tag; debug messages are discarded.
 */
package app.bluetooth

import android.util.Log

class TagLogger(tag: String) {
    private val tag: String = tag

    fun error(message: String) {

        Log.e(tag, message)

    }


    // Debug output is disabled.
    fun debug(message: String) {
    }


}
