/*
 * Implements QbSdk.PreInitCallback; neither callback changes any state or calls anything else.
 */
package app.fullscreen

import com.tencent.smtt.sdk.QbSdk

internal class PreInitListener : QbSdk.PreInitCallback {
    override fun onViewInitFinished(isX5: Boolean) {
        val msg = "onViewInitFinished:$isX5"
    }
    override fun onCoreInitFinished() {}
}
