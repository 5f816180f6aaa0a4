/*
 * Turns hardware scanner broadcasts into typed input for the focused element of a web page. At
 * plugin init it checks the stored mode flag. If the flag is 1, it reads the broadcast action and
 * extra key from PreferenceStore, registers a DecodeReceiver for that action, and keeps the
 * receiver so onDestroy can unregister it. Each received intent yields the string extra under the
 * key, and mockInputBarcode writes it into document.activeElement through JavaScript, fires an
 * input event, then sends Enter to the activity 50 ms later. The companion reads, saves, clears
 * and toggles the stored settings.
 */
package com.velnetro.base.plugins

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.prefs.PreferenceStore
import org.json.JSONObject
import zalmerex.core.Plugin
import zalmerex.core.WebEngine

/**
 * 支持一些硬件扫码广播
 *
 */
class ScanBroadcastPlugin : Plugin() {

    /**
     * Set only when the plugin is enabled at init; otherwise it stays null and the safe call in
     * onDestroy does nothing.
     */
    private var receiver: DecodeReceiver? = null


    abstract class DecodeReceiver constructor(private val action: String, private val key: String) :
        BroadcastReceiver() {

        /**
         * Guards unregister, because unregisterReceiver on a receiver that is not registered
         * throws IllegalArgumentException; unregister does nothing unless register ran first.
         */
        private var registered = false

        fun register(context: Context) {
            context.registerReceiver(this, IntentFilter(action))
            registered = true
        }

        fun unregister(context: Context) {
            if (registered) {
                context.unregisterReceiver(this)
                registered = false
            }
        }

        override fun onReceive(context: Context?, intent: Intent?) {
            "收到扫码广播:$intent "
            if (intent != null) {
                // A missing extra becomes an empty string, so onCodeScanned still runs and the
                // focused field's value is set to empty.
                val code = intent.getStringExtra(key) ?: ""
                "收到扫码广播 barcode_string:$code "
                onCodeScanned(code)
            }
        }

        abstract fun onCodeScanned(code: String)
    }


    override fun onDestroy() {
        super.onDestroy()
        receiver?.unregister(app.context)
    }

    override fun onPluginInit() {
        super.onPluginInit()
        if (isEnabled(app.context)) {
            val pair = readConfig(app.context)
            "注册扫描头广播Receiver，action:${pair.first},key:${pair.second}"
            // The receiver reads app.activity and core.engine at scan time, not at registration,
            // so each scan targets whatever they hold at that moment.
            val receiver = object : DecodeReceiver(pair.first, pair.second) {
                override fun onCodeScanned(code: String) {

                    val activity = app.activity
                    val engine = core.engine
                    mockInputBarcode(activity, engine, code)
                }
            }
            receiver.register(app.context)
            this.receiver = receiver
        }
    }

    /**
     * @param activity 当前的act
     * @param code 待输入的扫码数据
     */
    fun mockInputBarcode(activity: Activity, engine: WebEngine, code: String) {
        // MainScope dispatches on the main thread, which WebView script evaluation and activity
        // key dispatch require.
        MainScope().launch {

            // JSONObject.quote wraps the code in double quotes and escapes quotes, backslashes and
            // control characters, so the code lands in the script as one JS string literal.
            engine.evaluateJavascript(
                """
                var e=document.activeElement;
                if(e){
                e.value=${JSONObject.quote(code)};
                var event = document.createEvent('HTMLEvents');
                event.initEvent("input", true, true);
                event.eventType = 'message';
                e.dispatchEvent(event);
                }else{
                console.log('没找到有焦点的元素');
                }
                """.trimIndent(), null
            )


            // evaluateJavascript returns before the script runs, so this pause gives the value and
            // its input event a 50 ms head start over the Enter key.
            delay(50)
            // A down then up pair makes one full Enter press, which the activity routes to its
            // focused view.
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))

        }

    }

    companion object {
        /**
         * 读取配置
         * @return pair.first :广播的action , pair.second :广播的key
         */
        fun readConfig(context: Context):Pair<String, String> {
            // Missing keys default to empty strings, and the ?: below also maps a null result to
            // empty, so neither half of the pair is null.
            val action = PreferenceStore.getString("key.action_scan_broadcast", "")
            val key = PreferenceStore.getString("key.key_scan_broadcast", "")
            return Pair(action?:"",key?:"")
        }


        /**
         * @param action 广播的action
         * @param key 广播Intent的key，扫码的具体数据就在这
         */
        fun saveConfig(action: String, key: String) {
            PreferenceStore.putString("key.action_scan_broadcast", action)
            PreferenceStore.putString("key.key_scan_broadcast", key)
        }


        /**
         * Removing both keys makes readConfig return two empty strings; the enabled flag is left
         * unchanged.
         */
        fun clearConfig() {
            PreferenceStore.removeKey("key.action_scan_broadcast")
            PreferenceStore.removeKey("key.key_scan_broadcast")
        }

        /**
         * Any stored value other than 1 counts as off, and so does a missing key.
         */
        fun isEnabled(context: Context): Boolean {
            // PreferenceStore keeps no booleans: the mode is stored as 1 (on) or 0
            return PreferenceStore.getInt("key.use_scan_broadcast", 0) == 1
        }

        fun setEnabled(context: Context, value: Boolean) {
            PreferenceStore.putInt("key.use_scan_broadcast", if (value) 1 else 0)
        }


    }
}
