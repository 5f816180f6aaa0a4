/*
 * Logs the value that evaluateJavascript delivers and the name of the thread it arrives on; it
 * does nothing else.
 */
package zalmerex.core

import android.webkit.ValueCallback

// JS回调
internal class ResultLogger : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val thread = Thread.currentThread()
        Logger.info("callWebViewHandler onReceiveValue $value , thread name :${thread.name}")
    }
}
